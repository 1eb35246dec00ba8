/*
 * A BaseListener subclass that adds nothing and inherits all of its behaviour.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.listeners;

public class DummyListener extends BaseListener {
}
