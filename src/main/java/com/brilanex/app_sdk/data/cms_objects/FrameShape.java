/*
 * Serializable rectangle with package-private double height, width, x and y.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class FrameShape implements Serializable {
	double height;
	double width;
	double x;
	double y;
}
