/*
 * Declares an empty class with no fields or methods.
 */
package de.fraunhofer.ambos_3d.activity;

public class EditNewOrderAssigningPartsToFillerSlide {
}
