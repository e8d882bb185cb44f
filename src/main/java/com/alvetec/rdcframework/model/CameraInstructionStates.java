/*
 * Lists the camera instruction states, each with a distinct integer id, and keeps a static
 * id-to-state table so a stored id can be turned back into its state.
 */
package com.alvetec.rdcframework.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration class for the state of the instruction instructions
 */

public enum CameraInstructionStates {
    INSTRUCTION_STATE_NORMAL(0),

    INSTRUCTION_STATE_STEP1(1),
    INSTRUCTION_STATE_STEP2(2),
    INSTRUCTION_STATE_STEP3(3),
    INSTRUCTION_STATE_STEP4(4),

    INSTRUCTION_STATE_BW_NORMAL(5),
    INSTRUCTION_STATE_BW_PREVIEW_1(6),
    INSTRUCTION_STATE_BW_PREVIEW_2(7);

    private final int id;
    private static final Map map = new HashMap();

    static {
        for (CameraInstructionStates state : CameraInstructionStates.values()) {
            // Filled once when the enum loads, after every constant exists.
            map.put(state.id, state);
        }
    }

    CameraInstructionStates(int id) {
        this.id = id;
    }

    /**
     * Returns null for any id outside 0 to 7, such as 8.
     */
    public static CameraInstructionStates valueOf(int id) { return (CameraInstructionStates) map.get(id); }

    public int getId() {
        return id;
    }
}
