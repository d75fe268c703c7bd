/*
 * Stand-in for MaterialChipsInput's com.pchmn.materialchips.model.ChipInterface: what a chip of
 * ChipsInput shows (its label) and carries (its info).
 */
package com.pchmn.materialchips.model;

/**
 * The library's id and avatar getters are missing, so a chip here carries only a label and an
 * info.
 */
public interface ChipInterface {
    String getLabel();

    Object getInfo();
}
