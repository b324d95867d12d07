/*
 * Deprecated empty subclass adding nothing to ExtendedCircularRevealContainer.
 */
package app.talrerio;

import app.circularreveal.extended.ExtendedCircularRevealContainer;

@Deprecated
public class LegacyFabTransformationBehavior extends ExtendedCircularRevealContainer {}
