/*
 * A Preference that adds no behaviour; its three constructors pass straight through, so it can be
 * built in code or inflated from XML.
 */
package bible.louissegond.demeureenfants;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SouffrancesNosons extends Preference {
    public SouffrancesNosons(Context context) {
        super(context);
    }

    public SouffrancesNosons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SouffrancesNosons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
