/*
 * Swagger-described model of a whole graph view: elements groups UIEntity collections under string
 * keys, style lists UIStyle rules, and the remaining fields set zoom, pan, selection and renderer
 * options. Zooming, panning and box selection default to enabled, and the zoom bounds default to
 * 1e-50 and 1e50 around a fixed starting zoom.
 */
package com.tibco.tge.adapter.api.restful.common.model;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Map;

@ApiModel(value = "UIGraph", description = "UIGraph" )
public class UIGraph {
	 
	 @ApiModelProperty(required = true)
	 public Map<String, Collection<UIEntity> > elements=null;
	 
	 @ApiModelProperty(required = true)
	 public Collection<UIStyle> style= null;
	 
	 @ApiModelProperty(required = true)
	 public boolean  zoomingEnabled = true;

 	 @ApiModelProperty(required = true)
	 public boolean  userZoomingEnabled = true;

 	 @ApiModelProperty(required = true)
	 public double zoom = 3.891439895229672;

 	 @ApiModelProperty(required = true)
	 public double minZoom =1e-50;
	 
 	 @ApiModelProperty(required = true)
	 public double maxZoom =1e50;	 
	 
 	 @ApiModelProperty(required = true)
	 public boolean panningEnabled = true;

 	 @ApiModelProperty(required = true)
	 public boolean userPanningEnabled = true;

 	 @ApiModelProperty(required = true)
	 public Map<String, Double> pan=null;

 	 @ApiModelProperty(required = true)
	 public boolean  boxSelectionEnabled = true;

 	 @ApiModelProperty(required = true)
	 public Map<String, String> renderer = null;
}
