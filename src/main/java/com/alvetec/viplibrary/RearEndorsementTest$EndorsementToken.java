package com.alvetec.viplibrary;

/**
 * One query word and its edit distance to the closest OCR text; lower is better.
 */
class RearEndorsementTest$EndorsementToken
{
    String text;
    int score;

    RearEndorsementTest$EndorsementToken(String token)
    {
        text = token;
        // The starting score equals the token length, which is the worst case (no match at all).
        score = token.length();
    }
}
