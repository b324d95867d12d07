/*
 * Reuses CircularRevealContainer unchanged under another package and type name.
 */
package app.circularreveal.extended;

import app.circularreveal.CircularRevealContainer;

public class ExtendedCircularRevealContainer extends CircularRevealContainer {}
