/*
 * Marker interface without methods; classes carry it only as a type tag.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

public interface Parkable {
}
