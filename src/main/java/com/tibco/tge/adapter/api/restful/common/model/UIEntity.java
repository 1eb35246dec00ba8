/*
 * Swagger-described model of one graph element: data holds its arbitrary attributes, position its
 * numeric coordinates by key, and the flags and class string its display state. The defaults leave
 * a new element unselected, unlocked, selectable and grabbable.
 */
package com.tibco.tge.adapter.api.restful.common.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@ApiModel(value = "Entity", description = "Entity of Graph" )
public class UIEntity {

	 @ApiModelProperty(required = true)
	 public Map<String, Object> data=new HashMap<String, Object>();

	 @ApiModelProperty(required = true)
	 public Map<String, Double> position=new HashMap<String, Double>();
	    
	 @ApiModelProperty(required = true)
	 public String group=null;

	 @ApiModelProperty(required = true)
	 public boolean removed=false;

	 @ApiModelProperty(required = true)
	 public boolean selected=false;

	 @ApiModelProperty(required = true)
	 public boolean selectable=true;

	 @ApiModelProperty(required = true)
	 public boolean locked=false;

	 @ApiModelProperty(required = true)
	 public boolean grabbable=true;

	 @ApiModelProperty(required = true)
	 public String classes=null;

}
