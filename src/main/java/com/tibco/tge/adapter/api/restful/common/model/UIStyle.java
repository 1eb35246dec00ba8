/*
 * One style rule for UIGraph: selector picks the elements, and style maps property names to the
 * values applied to them.
 */
package com.tibco.tge.adapter.api.restful.common.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "UIStyle", description = "UIStyle" )
public class UIStyle {
	 @ApiModelProperty(required = true)
	 public String selector= null;
    
	 @ApiModelProperty(required = true)
	 public Map<String, String> style= null;

}
