/*
 * Deprecated empty subclass of CircularRevealContainer that declares no members.
 */
package app.talrerio;

import app.circularreveal.CircularRevealContainer;

@Deprecated
public class LegacyFabTransformationSheetBehavior extends CircularRevealContainer {

}
