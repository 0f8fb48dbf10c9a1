/*
 * Each field holds a drawable resource id as a mutable static int, which is what a reflective
 * reader gets back for a frame.
 */
package app.core;

import wyse.cis.visi.R;

/**
 * The four frames of the loading animation NewVisitor plays while a visitor link loads. NewVisitor
 * reads them by reflection as fields "a1" to "a4", so the names must stay as they are.
 */
public final class AnimationFrames {
    public static int a1 = R.drawable.a1;
    public static int a2 = R.drawable.a2;
    public static int a3 = R.drawable.a3;
    public static int a4 = R.drawable.a4;
}
