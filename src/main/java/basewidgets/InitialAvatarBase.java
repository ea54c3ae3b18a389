package basewidgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Base of InitialAvatar: a text view that shows a name's initials. It has no injected fields, so
 * nothing is filled from the view component.
 */
public abstract class InitialAvatarBase extends AppCompatTextView {
  public InitialAvatarBase(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
