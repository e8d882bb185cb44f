package com.alvetec.viplibrary;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One OCR word or phrase, with the polygon vertices that bound it.
 */
public class RearEndorsementTest$TextAnnotation
{
    public String text;
    public ArrayList<Point> vertices;

    RearEndorsementTest$TextAnnotation()
    {
        text = null;
        vertices = new ArrayList<Point>();
    }

    /**
     * Debug text showing the annotation's text and each vertex, one per line.
     */
    protected String dump()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(String.format("TextAnnotation: text: \"%s\"\n", text));
        for (int n = 0; n < vertices.size(); ++n)
            buffer.append(String.format(Locale.US, "-->vertex: %d, %d\n",
                    vertices.get(n).x, vertices.get(n).y));

        return buffer.toString();
    }
}
