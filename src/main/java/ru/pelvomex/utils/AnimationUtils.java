package ru.pelvomex.utils;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * Вспомогательный класс для работы с анимацией
 */
public class AnimationUtils {
    // Типы анимации
    public enum ETranslateType {
        TOP_TO_BOTTOM, // Сверху вниз
        BOTTOM_TO_TOP, // Снизу вверх
        LEFT_TO_RIGHT, // Слева направо
        RIGHT_TO_LEFT  // Справа налево
    }

    /**
     * Анимация разворачивания
     *
     * @param view Вью
     */
    public static void expand(final View view) {
        // Precondition: layout height must be a concrete pixel value, because it is read as the
        // final height and also drives the duration.
        final int targetHeight = view.getLayoutParams().height;

        // Ставим минимальную высоту
        view.getLayoutParams().height = 1;
        // Делаем видимым
        view.setVisibility(View.VISIBLE);

        Animation expand = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame uses targetHeight directly so the view ends at its exact height,
                // not a truncated product.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            // Tells the framework the animation changes the view's bounds, so surrounding layout
            // is redone each frame.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // One millisecond per dp of final height, e.g. 300 px at density 2 gives 150 ms.
        expand.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(expand);
    }

    /**
     * Анимация увеличения/уменьшения вью
     *
     * @param view     Вью
     * @param isShow   Показать или скрыть (true / false)
     * @param listener Слушатель конца анимации
     */
    public static void scale(View view, boolean isShow, Animation.AnimationListener listener) {
        final boolean isNowVisible = view.getVisibility() == View.VISIBLE;
        // Does nothing if the view is already in the requested state, so the listener is not
        // called either.
        if (isShow == isNowVisible)
            return;
        float fromScale = 0;
        float toScale = 0;
        if (isShow)
            toScale = 1;
        else
            fromScale = 1;
        // Show runs scale 0 to 1 and hide runs 1 to 0, pivoting on the view's centre.
        ScaleAnimation anim = new ScaleAnimation(fromScale, toScale, fromScale, toScale, view.getWidth() / 2f, view.getHeight() / 2f);
        // Устанавливаем длительность анимации
        anim.setDuration(300);
        // Чтобы оставался на последнем кадре
        anim.setFillAfter(true);
        // Слушать конец анимации
        anim.setAnimationListener(listener);

        // Стартуем анимацию для данного view
        view.startAnimation(anim);
    }

    /**
     * Movement animation for the view.
     *
     * @param view     View
     * @param isShow   Hide or show (TRUE - show / FALSE - hide)
     * @param listener Listener to the end of the animation
     */
    public static void translate(View view, boolean isShow, long duration, ETranslateType animType,
                                 Animation.AnimationListener listener) {
        // Any failure, including a null animType reaching the switch, is swallowed and no
        // animation starts.
        try {
            float fromXDelta = 0, toXDelta = 0;
            float fromYDelta = 0, toYDelta = 0;
            switch (animType) {
                // Top to bottom
                case TOP_TO_BOTTOM:
                    if (isShow)
                        fromYDelta = -1;
                    else
                        toYDelta = -1;
                    break;
                // Bottom to top
                case BOTTOM_TO_TOP:
                    if (isShow)
                        fromYDelta = 1;
                    else
                        toYDelta = 1;
                    break;
                // Left to right
                case LEFT_TO_RIGHT:
                    if (isShow)
                        fromXDelta = -1;
                    else
                        toXDelta = -1;
                    break;
                // Right to left
                case RIGHT_TO_LEFT:
                    if (isShow)
                        fromXDelta = 1;
                    else
                        toXDelta = 1;
                    break;
            }

            // RELATIVE_TO_SELF deltas are multiples of the view's own size: -1 on Y means one full
            // height above its place. Showing slides in from that offset to 0; hiding slides from
            // 0 out to it.
            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fromXDelta, TranslateAnimation.RELATIVE_TO_SELF,
                    toXDelta, TranslateAnimation.RELATIVE_TO_SELF, fromYDelta, TranslateAnimation.RELATIVE_TO_SELF, toYDelta);

            anim.setDuration(duration);
            anim.setFillAfter(true);
            anim.setAnimationListener(listener);

            view.startAnimation(anim);
        } catch (Exception e) {
        }
    }

    /**
     * Animation Background view
     *
     * @param view      View
     * @param colorFrom Start color
     * @param colorTo   End color
     * @param duration  Animation duration
     */
    @SuppressLint("NewApi")
    public static void backgroundColor(View view, int colorFrom, int colorTo, long duration,
                                       Animator.AnimatorListener listener) {
        try {
            // The parent is asked to focus this child before the view takes focus; a null parent
            // ends up in the swallowed exception.
            view.getParent().requestChildFocus(view, view);
            view.requestFocus();

            ObjectAnimator colorAnimation = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);
            if (listener != null) {
                colorAnimation.addListener(listener);
            }

            colorAnimation.setDuration(duration);
            // reverse() on an animator that has not started plays from its end, so the colour runs
            // from colorTo back to colorFrom.
            colorAnimation.reverse();
        } catch (Exception e) {
        }
    }

    /**
     * Alpha animation for the view
     *
     * @param view      View
     * @param fromAlpha Start alpha
     * @param toAlpha   End alpha
     * @param duration  Animation duration
     * @param listener  Listener to the end of the animation
     */
    public static void alpha(View view, float fromAlpha, float toAlpha, long duration, Animation.AnimationListener listener) {

        // With fillAfter the final alpha stays drawn, but the view's own alpha property is left
        // unchanged.
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        // Устанавливаем длительность анимации
        anim.setDuration(duration);
        // Чтобы оставался на последнем кадре
        anim.setFillAfter(true);
        // Слушать конец анимации
        anim.setAnimationListener(listener);

        // Стартуем анимацию для данного view
        view.startAnimation(anim);
    }
}
