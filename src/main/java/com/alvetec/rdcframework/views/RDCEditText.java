/*
 * Edit text that reports keys to an optional listener before the input method sees them. The key
 * is still passed on to the normal handling afterward.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class RDCEditText extends AppCompatEditText
{
    private KeyImeListener keyImeListener;

    public RDCEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyImeListener != null)
        {
            // The listener cannot consume the key; the superclass result is always what is
            // returned.
            keyImeListener.onKeyIme(keyCode, event);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyImeListener(KeyImeListener listener)
    {
        keyImeListener = listener;
    }

    public interface KeyImeListener
    {
        void onKeyIme(int keyCode, KeyEvent event);
    }
}
