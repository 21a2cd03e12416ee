/*
 * Shows a recorded video with its thumbnail over a blurred backdrop and lets the user play, pause
 * and rewind it, copy it to a save location under a typed name, or upload it with a name and
 * description. The video and thumbnail paths arrive as intent extras, and a background task
 * decodes the thumbnail before it is shown. Sending first asks the API client for upload
 * permission. If the request is refused, a chain of dialogs collects an e-mail address and sends
 * it with the returned form's name and token. If it is allowed, the upload runs behind a
 * horizontal progress dialog fed by the upload listener. The isPlaying flag is set by startPreview
 * and cleared by stopPreview, and it decides whether Back pauses playback or leaves the screen
 * with RESULT_CANCELED.
 */
package com.prinorix.ui.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.bookengine.BookEngineActivity;
import com.prinorix.entity.PermissionCheckResult;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.FileUploadProgressListener;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class VideoPreviewActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra keys. The video path is what the player, saver and uploader all use, while the
	 * thumbnail path is only handed to the thumbnail decoder.
	 */
	public static final String KEY_VIDEO_PATH = "video_path";
	public static final String KEY_THUMB_PATH = "thumb_path";

	private FontManager.Font primaryFont;
	private Theme theme;

	private ImageView btnPlay;
	private ImageView btnPause;
	private ImageView btnRewind;
	private ImageView thumbView;
	private VideoView videoView;
	private EditText etName, etDescription;

	private String videoPath;
	private ProgressDialog progressDialog;
	/**
	 * True between startPreview and stopPreview. onBackPressed reads it to choose between pausing
	 * and leaving.
	 */
	private boolean isPlaying;
	private ProgressDialog uploadDialog;
	private View blurBackground;

	/**
	 * Substrings that make a typed video name invalid. Any one of them anywhere in the name
	 * rejects it, so "my/clip" fails on "/".
	 */
	private static final String[] ILLEGAL_CHARACTERS = { "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<",
			">", "|", "\"", ":" };
	/**
	 * Kept so confirmEmail can skip building a second confirmation dialog while one is still on
	 * screen.
	 */
	private AlertDialog requestConfirmEmail = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_preview);

		primaryFont = App.graph().fontManager().getPrimaryFont();
		theme = ConfigurationManager.getTheme();

		videoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
		final String thumbPath = getIntent().getStringExtra(KEY_THUMB_PATH);
		if (TextUtils.isEmpty(videoPath))
			finish();
		videoView = (VideoView) findViewById(R.id.video_preview);
		etName = (EditText) findViewById(R.id.et_video_name);
		etDescription = (EditText) findViewById(R.id.et_video_description);
		final CodesButton btnSave = (CodesButton) findViewById(R.id.btn_save);
		setUpButton(btnSave);
		final CodesButton btnSend = (CodesButton) findViewById(R.id.btn_send);
		setUpButton(btnSend);
		btnPlay = (ImageView) findViewById(R.id.btn_play);
		btnPlay.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.play_button)));
		btnPause = (ImageView) findViewById(R.id.btn_pause);
		btnPause.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.pause_button)));
		btnRewind = (ImageView) findViewById(R.id.btn_rewind);
		btnRewind.setImageDrawable(new PressedEffectStateListDrawable(getResources()
				.getDrawable(R.drawable.rewind_button)));

		final View btnReturn = findViewById(R.id.btn_return);

		final CodesButton btnHome = (CodesButton) findViewById(R.id.btn_home);
		setUpButton(btnHome);

		thumbView = (ImageView) findViewById(R.id.iv_thumb);

		// The Done key on either text field hides the soft keyboard and consumes the action. Other
		// actions return false so the default handling still runs.
		etName.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(v);
					return true;
				}
				return false;
		});
		etDescription.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(v);
					return true;
				}
				return false;
		});

		etDescription.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
		etName.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
		btnPlay.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnRewind.setOnClickListener(this);
		btnReturn.setOnClickListener(this);

		if (videoPath == null) {
			isPlaying = false;
			onBackPressed();
		} else {
			videoView.setVideoPath(videoPath);
			// Play and rewind are made visible only once the player has prepared the file.
			videoView.setOnPreparedListener(mp -> {
				btnPlay.setVisibility(View.VISIBLE);
				btnRewind.setVisibility(View.VISIBLE);
			});
			// When playback reaches the end, the controls go back to the paused state so Play
			// shows again.
			videoView.setOnCompletionListener(mp -> stopPreview());
			// The thumbnail is decoded off the UI thread. If the path is null or the file cannot
			// be read, the view keeps its current image.
			new ReadImageAsync(VideoPreviewActivity.this).execute(thumbPath);
			setUpBlur();
		}
	}

	/**
	 * Applies the theme's font, size and text color, then the enabled and disabled gradient pairs
	 * with a 40dp value converted to pixels. Finally it routes the button's clicks to onClick.
	 */
	protected void setUpButton(final CodesButton button) {
		button.setTypeface(primaryFont.getTypeFace());
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
		button.setTextColor(Utils.parseColor(theme.getTextColor()));
		button.setBackgroundGradient(Utils.parseColor(theme.getButtonEnabledUpperGradient()),
				Utils.parseColor(theme.getButtonEnabledLowerGradient()),
				Utils.parseColor(theme.getButtonDisabledUpperGradient()),
				Utils.parseColor(theme.getButtonDisabledLowerGradient()), Utils.convertDpToPixels(40));
		ConfigurationManager.setShadowLayer(button);
		button.setOnClickListener(this);
	}

	private void setUpBlur() {
		blurBackground = findViewById(R.id.blurBackground);
		final BlurView blurView = (BlurView) findViewById(R.id.blurView);

		// Utils.isEnabledBlur chooses between two backdrops: a live RenderScript blur of the
		// content root, or a plain semi-transparent color taken from resources.
		if (Utils.isEnabledBlur()) {
			final View decorView = getWindow().getDecorView();
			// Activity's root View. Can also be root View of your layout
			final ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);

			// optional: set Window Background. Will be visible if there are no views to be blurred behind
			// BlurView (e.g. in a ListView with transparent items)
			final Drawable windowBackground = decorView.getBackground();

			// An alpha of 0x88 is 136 out of 255, which gives an overlay of about 53% opacity in
			// either style.
			if (theme.getAssetUseLightStyle())
				blurView.setOverlayColor(0x88FFFFFF); // semi-transparent white shadow
			else
				blurView.setOverlayColor(0x88000000);
			if (blurView != null) {
				blurView.setupWith(rootView)
						.windowBackground(windowBackground)
						.blurAlgorithm(new RenderScriptBlur(this, true))
						.blurRadius(20f);
			}
		} else {
			if (theme.getAssetUseLightStyle())
				blurView.setOverlayColor(getResources().getColor(R.color.white_non_blur_shadow));
			else
				blurView.setOverlayColor(getResources().getColor(R.color.black_non_blur_shadow));
		}
	}

	@Override
	public void onBackPressed() {
		// While the video plays, Back only pauses it. A second Back, with isPlaying now false,
		// cancels and closes.
		if (isPlaying) {
			stopPreview();
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_play:
				startPreview();
				break;
			case R.id.btn_return:
				setResult(RESULT_CANCELED);
				finish();
			case R.id.btn_pause:
				stopPreview();
				break;
			case R.id.btn_rewind:
				// Jumps to the start without changing the play or pause state or the visible
				// controls.
				videoView.seekTo(0);
				break;
			case R.id.btn_home:
				// Home is the one button here that leaves with RESULT_OK.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.btn_save:
				final String name = etName.getText().toString();
				// The name is checked before the spinner appears, so an invalid name gives only a
				// toast and no copy.
				if (isFilenameValid(name)) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle(R.string.preview_save_progress_title);
					progressDialog.setMessage(getString(R.string.preview_save_progress_message));
					progressDialog.show();
					new SaveVideoAsync(this).execute(videoPath, name);
				} else {
					Toast.makeText(this, "Video name is not valid", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_send:
				checkPermissions();
				break;
		}
	}

	/**
	 * Copies the video on a background thread. It holds the activity only weakly, so a closed
	 * activity can be collected before the copy ends. Its parameters are the source path followed
	 * by the chosen name.
	 */
	static class SaveVideoAsync extends AsyncTask<String, Void, String> {
		WeakReference<VideoPreviewActivity> ref;

		public SaveVideoAsync(final VideoPreviewActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(final String... params) {
			File from = null;
			if (params.length > 0)
				from = new File(params[0]);
			File to = null;
			String name = null;
			if (params.length > 1)
				name = params[1];
			// The destination is built even when no name was passed, in which case null is handed
			// to createSaveVideoPath.
			to = new File(VideoFileUtils.createSaveVideoPath(name));
			// Without a source path no copy is attempted, and the null result reaches
			// onPostExecute as a failure.
			if (from == null)
				return null;
			try {
				// An IOException is logged and reported as a null path.
				BookEngineActivity.copy(from, to);
				return to.getAbsolutePath();
			} catch (final IOException e) {
				Timber.e(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String path) {
			// The spinner is dismissed first. The weak reference is read again each time, and a
			// null means the activity is gone, so nothing is shown.
			if (ref.get() != null && ref.get().progressDialog != null)
				ref.get().progressDialog.dismiss();
			// A non-null path means the copy succeeded and shows a toast. A null path shows a
			// non-cancelable error dialog that only its OK button closes.
			if (ref.get() != null)
				if (path != null) {
					Toast.makeText(ref.get(), ref.get().getString(R.string.video_saved), Toast.LENGTH_SHORT).show();
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(ref.get());
					builder.setTitle(R.string.preview_save_error_text).setMessage(R.string.preview_save_error_message)
							.setCancelable(false)
							.setNegativeButton(R.string.ok, (dialog, id) -> dialog.cancel());
					final AlertDialog alert = builder.create();
					alert.show();
				}
		}
	}

	private void checkPermissions() {
		// The answer is handled in onPermissionCheckResult.
		App.graph().apiClient().checkUploadPermissions(container -> onPermissionCheckResult(container));

	}

	/**
	 * Hides Play and the thumbnail so the video surface is visible, and shows Pause in place of
	 * Play.
	 */
	private void startPreview() {
		btnPlay.setVisibility(View.INVISIBLE);
		thumbView.setVisibility(View.INVISIBLE);
		btnPause.setVisibility(View.VISIBLE);
		videoView.start();
		isPlaying = true;
	}

	/**
	 * Pauses rather than stops, so the next Play resumes from the current position. The thumbnail
	 * stays hidden.
	 */
	private void stopPreview() {
		videoView.pause();
		btnPause.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
		isPlaying = false;
	}

	/**
	 * Returns true only if the name holds none of ILLEGAL_CHARACTERS and resolving it as a File
	 * gives back the same last name component. Names such as "." or ".." resolve to a directory's
	 * own name, so they fail.
	 */
	private boolean isFilenameValid(final String file) {
		final File f = new File(file);
		try {
			for (final String letter : ILLEGAL_CHARACTERS)
				if (file.contains(letter))
					return false;
			return f.getCanonicalFile().getName().equals(file);
		} catch (final IOException e) {
		}
		// An IOException from resolving the canonical path falls through to this rejection.
		return false;
	}

	/**
	 * Decodes the thumbnail in the background and, like SaveVideoAsync, holds the activity only
	 * weakly.
	 */
	private static class ReadImageAsync extends AsyncTask<String, Void, Bitmap> {

		WeakReference<VideoPreviewActivity> ref;

		ReadImageAsync(final VideoPreviewActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		protected Bitmap doInBackground(final String... params) {
			Bitmap bitmap = null;
			try {
				// decodeFile yields null for data it cannot decode, and a thrown exception also
				// leaves the result null.
				bitmap = BitmapFactory.decodeFile(params[0]);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {

			// Nothing changes unless there is both a decoded bitmap and a live activity.
			if (bitmap != null && ref.get() != null) {
				ref.get().thumbView.setImageBitmap(bitmap);
				// Only on API 19 and later does the same bitmap also become the backdrop view's
				// background.
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					// It's necessary for blur background
					ref.get().blurBackground.setBackground(new BitmapDrawable(App.getInstance().getResources(), bitmap));
				}
			}
		}
	}

	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	private void hideKeyboard(final View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Ignored once the activity is finishing or destroyed. getData throws DataRequestException
	 * when the request failed, which gives a toast and a log entry. Otherwise an allowed result
	 * starts the upload, and a refused one starts the e-mail confirmation using the returned form.
	 */
	final void onPermissionCheckResult(final ResponseContainer<PermissionCheckResult> container) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		try {
			final PermissionCheckResult result = container.getData();
			if (result.isAllowed())
				uploadVideo();
			else
				confirmEmail(result.getForm());
		} catch (final DataRequestException e) {
			Toast.makeText(this, "check permission error", Toast.LENGTH_SHORT).show();
			Timber.e(e);
		}
	}

	/**
	 * getData is called only to detect a failure. Success shows an information dialog, while a
	 * failure is only logged.
	 */
	final void onParentEmailSent(final ResponseContainer<PermissionCheckResult> container) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		try {
			container.getData();
			new AlertDialog.Builder(this).setTitle(R.string.hey).setMessage(R.string.preview_email_sent_message)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
		} catch (final DataRequestException e) {
			Timber.e(e);
		}
	}

	/**
	 * Cancel just closes the dialog, and Continue opens the e-mail entry prompt with the same
	 * form. Because the dialog is non-cancelable, only a button can close it.
	 */
	private void confirmEmail(final PermissionCheckResult.Form form) {
		if (requestConfirmEmail == null || !requestConfirmEmail.isShowing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preview_approve_email_title);
			builder.setMessage(R.string.preview_approve_email_message);

			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
			builder.setNeutralButton(R.string.preview_send_email_continue, (dialog, which) -> {
				dialog.dismiss();
				requestParentsEmail(form);
			});
			builder.setCancelable(false);
			requestConfirmEmail = builder.create();
			requestConfirmEmail.show();
		}
	}

	/**
	 * Prompts for an address in a single text field that blocks whitespace. The address is sent
	 * with the form's name and token.
	 */
	private void requestParentsEmail(final PermissionCheckResult.Form form) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.preview_send_email_title);
		alert.setMessage(R.string.preview_send_email_message);

		final EditText input = new EditText(this);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The whitespace-rejecting filter declared at the end of the class.
		input.setFilters(new InputFilter[] { filter });
		alert.setView(input);

		alert.setPositiveButton(R.string.preview_send_email_continue, (dialog, whichButton) -> {
			final String email = input.getText().toString();
			// Only an address matching Patterns.EMAIL_ADDRESS is stored in shared preferences and
			// sent. Anything else gives a toast instead.
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				dialog.dismiss();
				SharedPreffUtils.setParentEmailAddress(email);
				App.graph().apiClient()
						.sendParentEmail(email, form.getName(), form.getToken(), container -> onParentEmailSent(container));
			} else
				Toast.makeText(this, R.string.txt_email_error, Toast.LENGTH_SHORT).show();
		});

		alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.dismiss());

		alert.show();
	}

	/**
	 * Shows a non-cancelable horizontal progress dialog. The name and description are read when
	 * the upload starts, and either may be empty.
	 */
	private void uploadVideo() {
		uploadDialog = new ProgressDialog(this);
		uploadDialog.setTitle(R.string.preview_upload_title);
		uploadDialog.setMessage(getString(R.string.preview_upload_message));
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadDialog.setCancelable(false);
		uploadDialog.show();

		final String name = etName.getText().toString();
		final String description = etDescription.getText().toString();
		// Each progress value is posted to the UI thread before it updates the dialog.
		final FileUploadProgressListener listener = progress -> runOnUiThread(() -> uploadDialog.setProgress(progress));

		App.graph().apiClient().uploadVideo(new File(videoPath), name, description, listener,
				container -> onVideoUploaded(container));
	}

	/**
	 * Ignored once the activity is finishing or destroyed. On success the dialog's OK finishes
	 * with RESULT_OK. On failure its OK only closes the dialog, which leaves the screen open to
	 * try again.
	 */
	final void onVideoUploaded(final ResponseContainer<Boolean> container) {
		if (isFinishing() || isDestroyed()) {
			return;
		}

		try {
			container.getData();
			uploadDialog.dismiss();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preview_upload_success_title);
			builder.setMessage(R.string.preview_upload_success_message);

			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				dialog.dismiss();
				setResult(RESULT_OK);
				finish();
			});

			builder.show();
		} catch (final DataRequestException e) {
			Timber.e(e);
			uploadDialog.dismiss();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preview_upload_fail_title);
			builder.setMessage(R.string.preview_upload_fail_message);

			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

			builder.show();
		}
	}

	// Rejects any input containing whitespace
	InputFilter filter = (final CharSequence source, final int start, final int end, final Spanned dest,
			final int dstart, final int dend) -> {
			// Returning "" drops the whole inserted chunk if any character in it is whitespace, so
			// pasting "a b" inserts nothing. Returning null accepts the text unchanged.
			for (int i = start; i < end; i++) {
				if (Character.isWhitespace(source.charAt(i))) {
					return "";
				}
			}
			return null;
	};
}
