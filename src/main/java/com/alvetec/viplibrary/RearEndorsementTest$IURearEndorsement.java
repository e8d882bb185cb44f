package com.alvetec.viplibrary;

/**
 * Outcome of testRearEndorsement, with numeric codes available from getValue.
 */
@SuppressWarnings("unused")
public enum RearEndorsementTest$IURearEndorsement {
    /**
     * Codes are 0, 1 and 2 in declaration order; callers may depend on these numbers.
     */
    VIP_ENDORSEMENT_TEST_NOT_TESTED(0),
    VIP_ENDORSEMENT_TEST_FAILED(1),
    VIP_ENDORSEMENT_TEST_PASSED(2);

    private final int value;
    private RearEndorsementTest$IURearEndorsement(int value) {this.value = value;}
    public int getValue() {return value;}
}
