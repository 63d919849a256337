/*
 * Fragment that shows an image split into two zones by a sloped line and reports touches on it to
 * the host activity. A touch-down is mapped back into image coordinates and sent through
 * BoxSelectionListener as "up" or not. onCreateView must run before onStart, since view() reads
 * rootView.
 */
package io.solnevo.app;

import android.app.Fragment;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SplashSelectFragment extends Fragment
  {
  public interface BoxSelectionListener
    {
    /**
     * up is true when the touch falls on or above the sloped boundary line in the image.
     */
    void onBoxSelection(boolean up);
    }

  private View rootView;

  private View view(int id)
    {
    return rootView.findViewById(id);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    rootView = inflater.inflate(R.layout.boxtypeselect, container, false);
    return rootView;
    }

  public void onStart()
    {
    super.onStart();

    ImageView splashImage = (ImageView) view(R.id.selectBoxImage);
    splashImage.setImageResource(R.drawable.select_box_type);
    Glide.with(this)
      .load(R.drawable.select_box_type)
      .centerCrop()
      .into(splashImage);

    splashImage.setOnTouchListener(new View.OnTouchListener()
      {
      public boolean onTouch(View v, MotionEvent event)
        {
        if (event.getAction() != MotionEvent.ACTION_DOWN)
          return false;

        final float points[] = { event.getX(), event.getY() };

        Matrix imageMatrix = new Matrix();
        // Inverting the image matrix undoes the scaling and offset the ImageView applies to its
        // drawable, turning view coordinates into drawable coordinates.
        splashImage.getImageMatrix().invert(imageMatrix);
        imageMatrix.mapPoints(points);

        float density = SplashSelectFragment.this.getResources().getDisplayMetrics().density;

        // Point relative to the image
        points[0] /= density;
        points[1] /= density;

        // The cast throws ClassCastException if the host activity does not implement
        // BoxSelectionListener.
        BoxSelectionListener  listener = (BoxSelectionListener) getActivity();
        if (listener != null)
          listener.onBoxSelection(isUp(points[0], points[1]));
        return false;
        }
      });
    }

  /**
   * Both the point and the intrinsic size are divided by density, so xp and yp are fractions of
   * the image. The boundary runs from y 0.4068 at the left edge to y 0.55 at the right. For
   * example, at xp 0.5 the boundary is 0.4784, so yp 0.3 gives true.
   */
  private boolean isUp(float x, float y)
    {
    final float[] min = { 0f, 0.406770833f };

    Drawable dr = ((ImageView)view(R.id.selectBoxImage)).getDrawable();
    float density = this.getResources().getDisplayMetrics().density;
    final float[] size = {
      dr.getIntrinsicWidth() / density,
      dr.getIntrinsicHeight() / density,
      };
    final float xp = x / size[0];
    final float yp = y / size[1];

    final float[] omax = { 1f, 0.550000000f };

    float boundaryInImage = ((omax[1]- min[1]) * xp) + min[1];
    return boundaryInImage >= yp;
    }
  }
