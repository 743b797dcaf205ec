/*
 * Custom View that measures to five squares of 24 dp and draws each star as a ten-point Path. It
 * keeps a float rating clamped to 0..5. setRating and taps both go through cambiarRating, which
 * clamps the value, invalidates the view and then notifies the listener. onDraw rounds the rating
 * to the nearest half and fills whole stars, plus a clipped left half where one is due.
 */
package es.velravik.ctaxi.Utilidades;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five-star rating view drawn on a Canvas: amber stars for the rating (halves shown as a half
 * star), grey for the rest. A tap on a star sets that rating and tells the listener with fromUser
 * true; setRating tells it with fromUser false. A disabled view ignores taps.
 */
public class RatingBar extends View {
    private static final int NUM_ESTRELLAS = 5;
    private static final int TAMANO_DP = 24;

    private float rating = 0;
    private OnRatingBarChangeListener mListener;
    private final Paint paintOn = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintOff = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path estrella = new Path();

    public interface OnRatingBarChangeListener {
        void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintOn.setColor(0xFFFFC107);
        paintOff.setColor(0xFFDDDDDD);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        mListener = listener;
    }

    public void setRating(float rating) {
        cambiarRating(rating, false);
    }

    /**
     * Redraws the stars from the current rating.
     */
    public void refreshUI() {
        invalidate();
    }

    private void cambiarRating(float nuevo, boolean fromUser) {
        // setRating(7) stores 5 and setRating(-1) stores 0, and the listener receives the clamped
        // value. The listener is called even when the value has not changed.
        rating = Math.max(0, Math.min(NUM_ESTRELLAS, nuevo));
        refreshUI();
        if (mListener != null) mListener.onRatingChanged(this, rating, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is five squares side by side plus padding, and resolveSize lets an
        // EXACTLY or AT_MOST spec override it. At density 2, lado is 48 px, so the wanted width is
        // 240 px plus the horizontal padding.
        int lado = Utilidades.pxAdp(getContext(), TAMANO_DP);
        int w = resolveSize(lado * NUM_ESTRELLAS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(lado + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ancho = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_ESTRELLAS;
        float alto = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius is 45% of the smaller cell side, so stars in neighbouring cells never touch:
        // a 48 by 48 cell gives a radius of 21.6.
        float radio = Math.min(ancho, alto) * 0.45f;
        float cy = getPaddingTop() + alto / 2;
        // Redondeo a la media estrella más cercana
        float redondeado = Math.round(rating * 2) / 2f;
        for (int i = 0; i < NUM_ESTRELLAS; i++) {
            float cx = getPaddingLeft() + ancho * i + ancho / 2;
            trazarEstrella(cx, cy, radio);
            // With a rating of 3.3, redondeado is round(6.6)/2 = 3.5. Stars 1 to 3 are drawn full,
            // star 4 grey with an amber left half added below, and star 5 grey.
            canvas.drawPath(estrella, redondeado >= i + 1 ? paintOn : paintOff);
            if (redondeado == i + 0.5f) {
                canvas.save();
                // The clip covers the left half of the star's bounding square, up to cx. save and
                // restore stop the clip from reaching the stars drawn after this one.
                canvas.clipRect(cx - radio, cy - radio, cx, cy + radio);
                canvas.drawPath(estrella, paintOn);
                canvas.restore();
            }
        }
    }

    private void trazarEstrella(float cx, float cy, float radio) {
        estrella.reset();
        for (int k = 0; k < 10; k++) {
            // Ten vertices 36° apart start at -90°, which points up because canvas y grows
            // downwards. Even k are outer points at radio, and odd k are inner points at 0.4 ×
            // radio.
            double angulo = -Math.PI / 2 + k * Math.PI / 5;
            float r = (k % 2 == 0) ? radio : radio * 0.4f;
            float x = cx + (float) (r * Math.cos(angulo));
            float y = cy + (float) (r * Math.sin(angulo));
            if (k == 0) estrella.moveTo(x, y); else estrella.lineTo(x, y);
        }
        estrella.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view falls back to View's own handling, so the rating never changes.
        if (!isEnabled()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float ancho = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_ESTRELLAS;
            // With no padding and a width of 240, ancho is 48, so a tap at x=100 gives
            // (int)(100/48) + 1 = star 3. A view with no width yet gets 0 instead of a division by
            // zero.
            int estrellaPulsada = ancho > 0 ? (int) ((event.getX() - getPaddingLeft()) / ancho) + 1 : 0;
            // Taps in the padding are clamped: past the last star gives 5, and before the first
            // star, or a zero-width view, gives 1. A tap therefore always sets a whole rating from
            // 1 to 5 and never 0.
            estrellaPulsada = Math.max(1, Math.min(NUM_ESTRELLAS, estrellaPulsada));
            cambiarRating(estrellaPulsada, true);
            performClick();
        }
        // Returning true for every event, DOWN included, is what lets the view receive the later
        // UP.
        return true;
    }
}
