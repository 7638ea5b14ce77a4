/*
 * Callback reporting a rotation angle and its focus point.
 */
package com.quarevan.cheshishangcheng.photoview;

interface OnRotateListener {
	
	void onRotate(float degrees, float focusX, float focusY);
}
