/*
 * A full-screen activity that shows one of three instruction fragments, chosen from an intent
 * string parsed as an RDCInstructionKind and styled from the shared UISchema. For FRONT and BACK,
 * a checkbox shows and edits an inverted "show instruction" flag in the RDCSettings preferences,
 * and reports each toggle to EventManager. For PREVIEW the checkbox is hidden. The Continue button
 * and the home item both finish the activity.
 */
package com.alvetec.rdcframework.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.UISchema;

/**
 * Activity that presents the user with instructions on how to use the camera.
 */
public class CameraInstructionActivity extends AppCompatActivity {
  /**
   * Set once in onCreate and read again later by the checkbox listener, so the preference key and
   * event stay tied to the kind the activity was opened with.
   */
  RDCInstructionKind mInstructionKind;

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // The toolbar home item closes the screen the same way Continue does; any other item goes to
    // the superclass.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The window flag is applied before any content is set, so the first layout already has no
    // status bar.
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    super.onCreate(savedInstanceState);
    // A precondition: the intent must carry extras holding an exact enum constant name. Missing
    // extras or a missing key gives null and throws NullPointerException, and an unknown name
    // throws IllegalArgumentException.
    mInstructionKind = RDCInstructionKind.valueOf(
        this.getIntent().getExtras().getString("com.alvetec.deposit.instructionKind"));
    final UISchema schema = UISchema.sharedInstance();
    int themeResource = schema.themeResourceId;
    // The theme is set only when the schema supplies a positive id, and before setContentView so
    // the inflated views pick it up.
    if (themeResource > 0) {
      this.setTheme(themeResource);
    }
    this.setContentView(R.layout.rdc_activity_camera_instruction);

    final ConstraintLayout activityContent =
        findViewById(R.id.cameraInstructions);
    LinearLayout footer = activityContent.findViewById(R.id.footer);
    footer.setBackgroundColor(schema.getColorPrimary(this));
    final CheckBox checkDoNotShow = activityContent.findViewById(R.id.checkDoNotShow);
    checkDoNotShow.setTextColor(schema.getColorBarLabel(this));
    // The fragment is added only on first creation; after recreation the fragment manager restores
    // the existing one, and adding another would stack a duplicate.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      Fragment frag = null;
      // There is no default branch, so a kind outside these three commits an empty transaction and
      // leaves the container blank.
      switch (mInstructionKind) {
        case FRONT:
          frag = new CameraInstructionFrontFragment();
          transaction.add(R.id.fragmentContainer, frag);
          break;
        case BACK:
          frag = new CameraInstructionBackFragment();
          transaction.add(R.id.fragmentContainer, frag);
          break;
        case PREVIEW:
          frag = new CameraInstructionsPreviewFragment();
          transaction.add(R.id.fragmentContainer, frag);
          break;
      }
      transaction.commit();
    }
    // ColorStateList uses the first matching entry, so the checked state must come before the
    // empty catch-all. Checked boxes take the bar button colour, and everything else takes the bar
    // label colour.
    int[][] states = new int[][]{
        new int[]{android.R.attr.state_checked}, // checked
        new int[]{}, // unchecked
    };
    int[] colors = new int[]{schema.getColorBarButton(this), schema.getColorBarLabel(this)};
    CompoundButtonCompat.setButtonTintList(checkDoNotShow, new ColorStateList(states, colors));
    switch (mInstructionKind) {
      case FRONT:
      case BACK:
        final SharedPreferences sharedPreferences =
            getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
        // The flag defaults to true, so until the box is first toggled the instruction counts as
        // shown and the box starts unchecked.
        final boolean showInstruction = sharedPreferences.getBoolean(
            mInstructionKind == RDCInstructionKind.FRONT
                ? "settings.deposit.showFrontInstruction"
                : "settings.deposit.showBackInstruction", true);
        // The box means "do not show", so it holds the inverse of the stored flag.
        checkDoNotShow.setChecked(!showInstruction);
        checkDoNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The event depends on both the new state and the kind; for example, unchecking on
            // BACK sends setBackInstructionDoNotShowOff.
            EventManager.sendUserEventNotification(isChecked ?
                (mInstructionKind == RDCInstructionKind.FRONT ?
                    EventManager.RDCUserEvents.setFrontInstructionDoNotShowOn :
                    EventManager.RDCUserEvents.setBackInstructionDoNotShowOn) :
                (mInstructionKind == RDCInstructionKind.FRONT ?
                    EventManager.RDCUserEvents.setFrontInstructionDoNotShowOff :
                    EventManager.RDCUserEvents.setBackInstructionDoNotShowOff));
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // The inverse is stored again so the preference keeps meaning "show". apply() writes
            // in the background, so the change is saved on every toggle without blocking.
            editor.putBoolean(mInstructionKind == RDCInstructionKind.FRONT ?
                "settings.deposit.showFrontInstruction"
                : "settings.deposit.showBackInstruction", !isChecked);
            editor.apply();
          }
        });
        break;
      case PREVIEW:
        // INVISIBLE hides the box but keeps its space, so the footer layout does not shift.
        checkDoNotShow.setVisibility(View.INVISIBLE);
        break;
    }
    Button btnContinue = activityContent.findViewById(R.id.buttonContinue);
    btnContinue.setTextColor(schema.getColorOnPrimary(CameraInstructionActivity.this));

    // Nothing needs saving here, because each checkbox change was already written when it
    // happened.
    btnContinue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CameraInstructionActivity.this.finish();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating any items, so the options menu has no entries of its own.
    return true;
  }
}
