/*
 * Converts a pixel size to scaled pixels using the system resources' font-scaled display density.
 */
package app.di

import android.content.res.Resources

fun pxToSp(px: Float): Float = px / Resources.getSystem().displayMetrics.scaledDensity
