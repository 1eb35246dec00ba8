/*
 * Error details set on a failed APIResponse: code 1000 marks a missing project name, 1001 any
 * service exception, with the exception message copied into message.
 */
package com.tibco.tge.adapter.api.restful.common.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * API error
 *
 */
@ApiModel(value = "APIError", description = "APIError" )

public class APIError   {

	 @ApiModelProperty(required = false)
	 public String status = null;

	 @ApiModelProperty(required = false)
	 public String message  = null;

	 @ApiModelProperty(required = true)
	 public int code = 0;

	 
}
