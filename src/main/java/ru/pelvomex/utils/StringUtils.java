package ru.pelvomex.utils;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Класс для работы со строками
 */
public class StringUtils {
    /**
     * Получить правильное окончание (падеж)
     *
     * @param number Число
     * @param form5  Форма 5
     * @param form1  Форма 1
     * @param form2  Форма 2
     * @return Правильное окончание
     */
    public static String getDeclineRusString(int number, String form5, String form1, String form2) {
        // Only the last two digits count. Above 20 only the last digit decides: 21 gives form1,
        // 23 gives form2, 25 gives form5. Values 11–19 (and 111–119, ...) give form5.
        number = number % 100;
        number = (number > 20) ? (number % 10) : number;
        return (number == 1) ? form1 : ((number > 1) && (number < 5)) ? form2 : form5;
    }

    // Метод для того, чтобы обрезать строку по ширине вьюхи
    public static String getCutString(String strValue, TextView textView, String symbolsLast) {
        String newValue = strValue;
        Paint p = new Paint();
        p.setTextSize(textView.getTextSize());
        int maxWidth = textView.getWidth(); // Длина Вью
        int strValueWidth = (int) p.measureText(strValue); // Длина слова
        // A view not yet laid out has width 0, so the string is returned unchanged.
        if (maxWidth > 0 && strValueWidth > maxWidth) {
            // Estimates the characters that fit by width ratio, leaving room for the suffix: 40
            // chars, 400 px of text in a 200 px view, suffix "..." gives 17 chars plus "...".
            // When fewer fit than the suffix is long, only the suffix is left.
            int endIndex = Math.max(0, strValue.length() * maxWidth / strValueWidth - symbolsLast.length());
            newValue = strValue.substring(0, endIndex).concat(symbolsLast);
        }
        return newValue;
    }

    // Преобразовать строку даты в long
    public static long parseDate(String date, String inFormat) {
        if (!TextUtils.isEmpty(date)) {
            // Locale.US keeps month and day names independent of the device language.
            SimpleDateFormat inSdf = new SimpleDateFormat(inFormat, Locale.US);
            try {
                return inSdf.parse(date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Empty or unparseable input gives 0.
        return 0;
    }

    // Преобразовать long даты в строку
    public static String parseDate(long date, String outFormat) {
        SimpleDateFormat outSdf = new SimpleDateFormat(outFormat, Locale.US);
        return outSdf.format(new Date(date));
    }

}
