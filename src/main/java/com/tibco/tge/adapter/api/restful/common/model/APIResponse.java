/*
 * Envelope that every convbot endpoint returns: success starts true and is set false together with
 * error when a call fails, while data holds the result or stays null.
 */
package com.tibco.tge.adapter.api.restful.common.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "APIResponse", description = "APIResponse" )
public class APIResponse {
	 @ApiModelProperty(required = false)
	 public Object data = null;

	 @ApiModelProperty(required = true)
	 public boolean success=true;

	 @ApiModelProperty(required = false)
	 public APIError error = null;

}
