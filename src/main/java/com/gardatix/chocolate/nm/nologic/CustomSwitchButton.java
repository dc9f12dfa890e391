package com.gardatix.chocolate.nm.nologic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of a row in the block list.
 */
public class CustomSwitchButton extends Switch {

    /**
     * The two-argument constructor is the one layout inflation calls, so the switch can be used
     * from XML.
     */
    public CustomSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
