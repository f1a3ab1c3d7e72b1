/*
 * Callback that receives the Gender value the user picked.
 */
package ch.clientcard.android.dialog;

import ch.clientcard.android.models.Gender;

public interface GenderClickListener {
    void onGenderClick(Gender gender);
}
