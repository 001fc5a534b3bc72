/*
 * Robolectric tests of the photo upload flow: picking a picture from the gallery or the camera,
 * turning its thumbnail, choosing a place through SearchActivity and SearchResultActivity,
 * uploading it to StandIn and following the UploadSuccess screen. Before each test, standIn starts
 * StandIn, registers MediaRows as the "media" provider and writes a 1920×1440 JPEG whose path
 * MediaRows returns for every query. waitFor pumps the main looper and sleeps the real thread
 * until a condition holds, so looper work and work on other threads can both finish. locate feeds
 * a GPS fix to the app, and the tests then check the draft that StandIn recorded.
 */
package com.dalrivik.aizheked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Data of the gallery's pick result; its authority "media" is the one MediaRows is registered
	 * under, so resolving it reaches MediaRows.query.
	 */
	private static final String GALLERY_ROW = "content://media/internal/images/media/7";
	private DalrivikD app;

	/** Plays the host's media store: each row is the picture that the gallery or the camera hands over. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Static, so standIn can set it before each test without holding the provider instance;
		 * query returns it as the only row.
		 */
		static String picture;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Uri, projection, selection and order are all ignored: every query gives a one-row cursor
		 * with just the DATA column set to picture, so any media URI resolves to the test JPEG.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			rows.addRow(new Object[] { picture });
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Returns a fixed URI under the same "media" authority whatever the values are, so a later
		 * query on it also yields picture.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.parse("content://media/external/images/media/8");
		}

		/**
		 * Deletes and updates change nothing and report 0 rows.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void standIn() throws Exception {
		// Only the first call in a JVM does anything, so users, drafts and messages that one test
		// adds to StandIn are still there in later tests.
		StandIn.start();
		app = (DalrivikD) RuntimeEnvironment.getApplication();
		// Must come before any activity is built, or GALLERY_ROW would not resolve.
		Robolectric.setupContentProvider(MediaRows.class, "media");
		// The app sees a mounted external card, and the card's directory exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		MediaRows.picture = new File(app.getCacheDir(), "deal.jpg").getPath();
		FileOutputStream out = new FileOutputStream(MediaRows.picture);
		// The assertions below expect a thumbnail 120 wide (1920/16), which turns to 90 wide
		// (1440/16) after a quarter turn, and an upload whose long side is 480 (1920/4).
		Bitmap.createBitmap(1920, 1440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds: 20 s of looper time in 100 ms steps plus about 4 s of real sleep in
		// 20 ms steps.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checked once more, so a condition that never holds fails the test here instead of
		// hanging.
		assertTrue(done.getAsBoolean());
	}

	private Location locate(double lat, double lng, long time) {
		// The app must be listening before the fix is simulated, because simulateLocation only
		// reaches listeners that are already registered; idle then runs the callbacks that were
		// posted.
		app.requestLocationUpdates(false);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return fix;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Object row(ListView list, int position, String key) {
		// List adapters here hold Maps keyed by column, such as "name".
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	private static void pick(ListView list, int position) {
		// Builds the row view and clicks it, so the list's item click listener runs with the
		// position as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static int thumbWidth(Activity upload) {
		// Needs a BitmapDrawable on thumb_image; the case with no picture is checked through
		// getDrawable directly.
		return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.thumb_image)).getDrawable()).getBitmap().getWidth();
	}

	/** BusinessUpload as the gallery choice opens it, with the picture picked. */
	private BusinessUpload pickFromGallery(Intent intent) {
		BusinessUpload upload = Robolectric.buildActivity(BusinessUpload.class, intent).setup().get();
		// setup runs the activity up to onResume, and by then it must already have launched
		// ACTION_PICK.
		Intent gallery = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Answers the pick with GALLERY_ROW, which MediaRows resolves to the test JPEG.
		shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(GALLERY_ROW)));
		return upload;
	}

	@Test
	public void galleryPictureIsRotatedPlacedAndUploaded() throws Exception {
		StandIn.addUser("zhao", "pw");
		// StandIn only accepts an upload with a valid password or token, so the user is registered
		// there and signed in on the app.
		app.setUserCookie("zhao", "pw");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("upload_guide", true).commit();
		Main main = Robolectric.setupActivity(Main.class);
		Location fix = locate(31.2010839, 121.583509, System.currentTimeMillis());
		// Fujin's own search (GetGps) hears the fix too, as on a device, so no search outlives the test
		shadowOf((LocationManager) main.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Main's web view has to have loaded a page before the picture flow starts.
		waitFor(() -> shadowOf(main.webkit).getLastLoadedUrl() != null);
		main.takePicture();
		// Item 1 of the dialog is the gallery, which pickFromGallery confirms through ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		BusinessUpload upload = pickFromGallery(shadowOf((Activity) main).getNextStartedActivity());
		// "已定位" shows because the fix from locate is already known.
		assertEquals("已定位", text(upload, R.id.find));
		assertEquals(120, thumbWidth(upload));
		upload.findViewById(R.id.rotateRt).performClick();
		// A right turn swaps the 120×90 thumbnail to 90 wide; the left turn then restores 120.
		assertEquals(90, thumbWidth(upload));
		upload.findViewById(R.id.rotateLf).performClick();
		assertEquals(120, thumbWidth(upload));

		((TextView) upload.findViewById(R.id.edit_text)).setText("面包买一送一");
		upload.findViewById(R.id.place_area).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
		// The list only fills in once the nearby search is answered over HTTP.
		waitFor(() -> search.getListAdapter() != null);
		assertEquals("碧云面包房", row(search.getListView(), 1, "name"));
		// Expected to match the address StandIn's geocode route gives: that of the nearest seeded
		// place.
		assertEquals("上海市浦东新区张江路88号", text(search, R.id.gps_locked));
		pick(search.getListView(), 1);

		// The place, the typed text and the thumbnail all come back in the intent that the search
		// starts.
		BusinessUpload placed = Robolectric.buildActivity(BusinessUpload.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("碧云面包房", text(placed, R.id.place));
		assertEquals("面包买一送一", text(placed, R.id.edit_text));
		assertEquals(120, thumbWidth(placed));
		placed.findViewById(R.id.uploadBtn).performClick();
		// A started activity (UploadSuccess) marks that the upload answer has arrived.
		waitFor(() -> shadowOf(placed).peekNextStartedActivity() != null);
		// Drafts are kept across tests, so the newest one is this test's draft.
		StandIn.Draft draft = StandIn.drafts.get(StandIn.drafts.size() - 1);
		assertEquals("面包买一送一", draft.fields.get("text"));
		// "102" is the id that StandIn's search gave for 碧云面包房, sent as business_id.
		assertEquals("102", draft.fields.get("business_id"));
		// The coordinates of the fix are sent as strings with all their digits.
		assertEquals("31.2010839", draft.fields.get("lat"));
		assertEquals("121.583509", draft.fields.get("lng"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(draft.image, 0, draft.image.length, bounds);
		// Only the bounds are decoded: the long side of the uploaded JPEG must be 480.
		assertEquals(480, Math.max(bounds.outWidth, bounds.outHeight));

		Intent done = shadowOf(placed).getNextStartedActivity();
		UploadSuccess success = Robolectric.buildActivity(UploadSuccess.class, done).setup().get();
		assertEquals("碧云面包房", text(success, R.id.preview_business));
		assertEquals("面包买一送一", text(success, R.id.preview_text));
		waitFor(() -> success.findViewById(R.id.ranking).getVisibility() == View.VISIBLE);
		// StandIn's ranking is 1 plus the number of users with more drafts; with zhao at one draft
		// and no user ahead, that gives 1.
		assertEquals("第1名", text(success, R.id.ranking));
		AccountTest.click(success, "看看");
		Intent preview = shadowOf(success).getNextStartedActivity();
		// The draft id goes to the preview as a String extra.
		assertEquals(String.valueOf(draft.id), preview.getStringExtra("id"));
		Main previewMain = Robolectric.buildActivity(Main.class, preview).setup().get();
		assertEquals(Api.baseUrl + "/statuses/" + draft.id, shadowOf(previewMain.webkit).getLastLoadedUrl());
		AccountTest.click(success, "排行榜");
		assertTrue(shadowOf(success).getNextStartedActivity().getBooleanExtra("ranking", false));
		AccountTest.click(success, "回首页");
		// "回首页" starts an intent with no extras and finishes this screen.
		assertEquals(null, shadowOf(success).getNextStartedActivity().getExtras());
		assertTrue(success.isFinishing());
	}

	@Test
	public void searchOffersAddSearchAndEmptyRows() throws Exception {
		// Same point as the first test, at time 1000.
		locate(31.2010839, 121.583509, 1000);
		// Extras as BusinessUpload hands them to the search: text, picture path, "angel" 90 and
		// the share flag, which must all come back unchanged.
		Intent form = new Intent(app, SearchActivity.class).putExtra("text", "好吃").putExtra("picUriString", "/deal.jpg")
				.putExtra("angel", 90).putExtra("isShareWeibo", true);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, form).setup().get();
		waitFor(() -> search.getListAdapter() != null);
		((TextView) search.findViewById(R.id.search_text)).setText("咖啡");
		ListView offers = (ListView) search.findViewById(R.id.list2);
		assertEquals(View.VISIBLE, offers.getVisibility());
		assertEquals("添加\"咖啡\"", row(offers, 0, "name"));
		pick(offers, 0);
		Intent added = shadowOf(search).getNextStartedActivity();
		assertEquals("咖啡", added.getStringExtra("place"));
		// A place added by name has an empty place_real, that is, no business id.
		assertEquals("", added.getStringExtra("place_real"));
		assertEquals("好吃", added.getStringExtra("text_bk"));
		assertEquals(90, added.getIntExtra("angel", 0));

		pick(offers, 1);
		// Row 1 runs the name search in SearchResultActivity; StandIn matches place names that
		// contain the query, ignoring case.
		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
		waitFor(() -> results.getListAdapter() != null);
		pick(results.getListView(), 0);
		Intent found = shadowOf(results).getNextStartedActivity();
		assertEquals("张江咖啡馆", found.getStringExtra("place"));
		assertEquals("101", found.getStringExtra("place_real"));
		// The picture path and the share flag carry through this second activity too.
		assertEquals("/deal.jpg", found.getStringExtra("picUriString"));
		assertTrue(found.getBooleanExtra("isShareWeibo", false));

		SearchResultActivity none = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent(app, SearchResultActivity.class).putExtra("search", "火星")).setup().get();
		ListView noResult = (ListView) none.findViewById(R.id.list2);
		waitFor(() -> noResult.getAdapter() != null);
		assertEquals("没有搜到任何结果", row(noResult, 0, "name"));

		// Beijing is about 1067 km from this Shanghai point (see UtilTest), far beyond StandIn's 5
		// km radius, so its nearby list is empty and list3 shows the empty row.
		locate(39.9042, 116.4074, 2000);
		SearchActivity far = Robolectric.buildActivity(SearchActivity.class, form).setup().get();
		ListView empty = (ListView) far.findViewById(R.id.list3);
		waitFor(() -> empty.getAdapter() != null);
		assertEquals("附近暂时没有商家", row(empty, 0, "name"));
	}

	@Test
	public void cameraPhotoComesBackToTheScreenEvenWhenItIsRecreated() {
		ActivityController<BusinessUpload> shot = Robolectric.buildActivity(BusinessUpload.class,
				new Intent(app, BusinessUpload.class).putExtra("action", "camera")).setup();
		Intent camera = shadowOf(shot.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// recreate destroys the activity and builds a new one from its saved state.
		shot.recreate();
		// The rebuilt activity must not launch the camera a second time.
		assertNull(shadowOf(shot.get()).getNextStartedActivity());
		// The result carries no data, so the picture has to come from what the activity kept
		// across the recreate; MediaRows resolves it to the test JPEG.
		shadowOf(shot.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(120, thumbWidth(shot.get()));
	}

	@Test
	public void uploadErrorsAndTheSinaShareBox() throws Exception {
		// a turn before any picture is shown changes nothing
		BusinessUpload empty = Robolectric.buildActivity(BusinessUpload.class).setup().get();
		empty.findViewById(R.id.rotateRt).performClick();
		assertNull(((ImageView) empty.findViewById(R.id.thumb_image)).getDrawable());

		// The test expects StandIn to know no place with id 999.
		Intent unknownPlace = new Intent(app, BusinessUpload.class).putExtra("place", "老店").putExtra("place_real", "999")
				.putExtra("picUriString", MediaRows.picture);
		BusinessUpload stranger = Robolectric.buildActivity(BusinessUpload.class, unknownPlace).setup().get();
		stranger.findViewById(R.id.uploadBtn).performClick();
		// No one is signed in in this test yet, so StandIn answers 401 and the app opens Login
		// with "choose".
		waitFor(() -> shadowOf(stranger).peekNextStartedActivity() != null);
		Intent login = shadowOf(stranger).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("choose", login.getStringExtra("activity"));

		StandIn.addUser("qian", "pw");
		app.setUserCookie("qian", "pw");
		BusinessUpload known = Robolectric.buildActivity(BusinessUpload.class, unknownPlace).setup().get();
		known.findViewById(R.id.uploadBtn).performClick();
		// Signed in, the upload reaches StandIn, which finds no place 999 and answers 200 with the
		// error text that the app shows as a toast; no draft is stored.
		waitFor(() -> "没有这个商家".equals(ShadowToast.getTextOfLatestToast()));

		HttpURLConnection sina = (HttpURLConnection) new URL(Api.loginSina + "?uid=77").openConnection();
		sina.setInstanceFollowRedirects(false);
		sina.getResponseCode();
		// Signs in with that token rather than a password.
		app.setUserCookie("tsina_77", StandIn.users.get("tsina_77").token, true);
		BusinessUpload bound = pickFromGallery(new Intent(app, BusinessUpload.class).putExtra("action", "image"));
		waitFor(() -> bound.findViewById(R.id.bind_weibo).getVisibility() == View.VISIBLE);
		// The box shows and is checked once the sign-in answer lists a binding_site of "tsina" for
		// this user.
		assertTrue(((CheckBox) bound.findViewById(R.id.weibo_ck)).isChecked());
	}
}
