/*
 * Collects the fields of a registration form. The profession comes from EProfession, whose
 * constants each carry a string resource for their label.
 */
package com.galveno.aflatum.engine;

import android.content.Context;

import com.galveno.aflatum.R;

public class RegisterData {
    public enum EProfession {
        NONE(R.string.profession_star_label),
        LAWYER(R.string.lawyer_label),
        BARRISTER(R.string.barrister_label),
        OTHER(R.string.other_label);

        int mNameResId;

        EProfession(int nameResId) {
            mNameResId = nameResId;
        }

        /**
         * Maps a position back to a constant by ordinal, so value must lie in 0..3; NONE is 0, and
         * anything else throws ArrayIndexOutOfBoundsException.
         */
        public static EProfession get(int value) {
            return EProfession.values()[value];
        }

        /**
         * Labels are built in declaration order, so index i of the result matches get(i); for
         * example, position 2 gives BARRISTER.
         */
        public static String[] toArray(Context context) {
            String[] result = new String[EProfession.values().length];

            for (int i = 0; i < EProfession.values().length; i++) {
                result[i] = context.getString(EProfession.values()[i].mNameResId);
            }

            return result;
        }
    }

    public String phone;
    public String surname;
    public String name;
    public String patronymic;
    public String email;
    public String password;
    public String pin;
    public EProfession profession;
    public String professionComment;
    public String registerNumber;
    public String certificateNumber;
    public String address;
}
