/*
 * Shows a grid of live sports events loaded from a feed, and plays a chosen event's stream after
 * the server checks the user's account group. Each onStart runs DownloadLiveSports, which empties
 * the static HandleLiveSportsXML.eventList, refills it through fetchXML off the UI thread, then
 * copies it into mylist, the adapter's backing list, and builds the category spinner from
 * uniqueList. Tapping a grid item opens a dialog of that event's links. Picking a link, or using
 * the adapter's ChannelSelected callback, calls getAndPlayStreamLink. That call runs performLogin
 * to fetch the user's groupId, then getAndPlayStreamLinkAfterLogin, which either offers an upgrade
 * or requests the stream JSON and starts PlayerActivity. The search button filters mylist by the
 * selected spinner category, where position 0 means every event.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.CustomDialogAdapter;
import code.magic.streamlive.adapters.LiveSportsChannelAdapter;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.AsyncHttpRequest.AjaxCallback;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.models.EventData;
import code.magic.streamlive.models.SportsChannelData;
import code.magic.streamlive.utils.ChannelSelected;
import code.magic.streamlive.utils.HandleLiveSportsXML;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;

import io.vov.vitamio.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the search button; onClick dispatches on the view
 * id.
 */
public class LiveSportsActivity extends SherlockActivity implements
		OnClickListener {

	public GridView channelLV;
	public HandleLiveSportsXML obj;
	public LiveSportsChannelAdapter adapter;
	/**
	 * The adapter holds this same instance, so the code only clears and refills it and never
	 * reassigns it; changes appear after notifyDataSetChanged.
	 */
	protected ArrayList<EventData> mylist = new ArrayList<EventData>();
	private Spinner categorySpinner;
	Button search_botton;
	ProgressDialog pd;
	/**
	 * Static because getAndPlayStreamLinkAfterLogin is static; it holds the most recent upgrade
	 * dialog so the delayed runnables in its buttons can dismiss it.
	 */
	public static AlertDialog alert;
	private ArrayAdapter<String> searchAdapter;
	/**
	 * Filled by getcategories with one SportsChannelData per category name, "All" included.
	 */
	public ArrayList<SportsChannelData> categoryList = new ArrayList<SportsChannelData>();
	/**
	 * Category names with "All" always first; uniqueCats clears and refills it, and its array
	 * becomes the spinner entries, so onClick can treat spinner position 0 as "All".
	 */
	List<String> uniqueList = new ArrayList<String>();

	@Override
	protected void onStart() {
		// Runs on every onStart, so coming back from PlayerActivity reloads the feed and shows all
		// events again under a new spinner adapter.
		new DownloadLiveSports().execute("");
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the slide animations to the transition into this screen.
		this.overridePendingTransition(R.anim.right_to_left,
				R.anim.left_to_right);
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_live_sports);
		// On TV the first child of the content view gets 48 px side and 27 px top and bottom
		// padding.
		if (MainActivity.isTV(this)) {
			View rootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
		}

		channelLV = (GridView) findViewById(R.id.channelLV);
		// The parser is bound to the live sports feed; fetchXML, called from the background task,
		// fills the static eventList.
		obj = new HandleLiveSportsXML(
				StreamLive.LIVE_SPORTS);

		categorySpinner = (Spinner) findViewById(R.id.autoSearchTV);
		search_botton = (Button) findViewById(R.id.search_botton);

		// The callback handles a link tapped inside a grid cell. It stores the link, then starts
		// the same login-and-play chain as the link dialog.
		adapter = new LiveSportsChannelAdapter(getApplicationContext(), 1,
				mylist, new ChannelSelected() {

					@Override
					public void onLinkClicked(String link) {
						links = link;
						getAndPlayStreamLink(link, LiveSportsActivity.this);
					}
				});

		channelLV.setAdapter(adapter);

		search_botton.setOnClickListener(this);

		channelLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// An event with an empty linkList gets a toast instead of an empty dialog.
				if (mylist.get(position).linkList.size() > 0) {
					displayLinksList(mylist.get(position).linkList);
				} else {
					Toast.makeText(getApplicationContext(),
							"No channel available yet.", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Lists categories in a "Choose Game" dialog; picking one replaces mylist with the events
	 * whose category matches channelName exactly by contentEquals, which is case-sensitive.
	 */
	public void displayLinks(ArrayList<SportsChannelData> list) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_custom);
		dialog.setTitle("Choose Game");
		final ListView typeLV = (ListView) dialog.findViewById(R.id.typeLV);
		typeLV.setAdapter(new CustomDialogAdapter(getApplicationContext(), 1,
				list));

		typeLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SportsChannelData data = (SportsChannelData) parent
						.getItemAtPosition(position);

				mylist.clear();

				for (EventData dat : HandleLiveSportsXML.eventList) {
					if (dat.getCategory().contentEquals(data.channelName))
						mylist.add(dat);
				}
				adapter.notifyDataSetChanged();

				// The dialog closes only after the grid has been told its data changed.
				dialog.cancel();

			}
		});
		dialog.show();
	}

	/**
	 * Reads the "userId" that LoginActivity saved and asks the status URL for the user's groupId,
	 * reusing the shared cookie store. If no userId was saved, the null is concatenated into the
	 * query as the text "null". The progress dialog is dismissed on the UI thread whatever the
	 * response. A non-200 status shows a connection toast. A body that is not JSON is shown raw in
	 * an error alert. Otherwise the groupId is passed on to getAndPlayStreamLinkAfterLogin on the
	 * UI thread.
	 */
	private static void performLogin(final String uri, final SherlockActivity a) {
		final SherlockActivity context = a;
		final String userId = PreferenceManager
				.getDefaultSharedPreferences(context).getString("userId", null);

		final ProgressDialog pd;
		
			pd = StreamLive.createProgressDialog(context, "Authenticating",
					"Please wait...");
		pd.show();

		// Created lazily and shared through StreamLive, so the cookies from the login request go
		// out with this request too.
		if (StreamLive.myCookieStore==null)
			StreamLive.myCookieStore = new PersistentCookieStore(context);

		AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(
				new AjaxCallback() {

					@Override
					public void run(int statusCode, String body) {
						Logger.write(statusCode + " : " + body);

						StreamLive.myCookieStore.getCookies();


						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Any exception from dismiss is swallowed, for example when the
								// activity's window is already gone.
								try {
									pd.dismiss();
								} catch (Exception e) {
								}
							}
						});

						if (statusCode != 200) {
							StreamLive.showToast(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT);	
						} else {
							try {
								final JSONObject jsonObject = new JSONObject(body);
								// optInt yields 0 when groupId is missing or not numeric, which
								// then leads to the upgrade dialog, because 0 is not 3.
								final int status = jsonObject.optInt("groupId");
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										getAndPlayStreamLinkAfterLogin(uri,context,status);
									}
								});
							} catch (final JSONException e) {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										StreamLive.createAlertDialog(context, context.getString(R.string.error), body).show();
									}
								});
							}
						}
					}
				});

		asyncHttpRequest
				.disableCaching()
				.enableCookies(StreamLive.myCookieStore)
				.load(StreamLive.CHECK_STATUS_URL + "?userId="
						+ userId);
	}

	/**
	 * Branches on the groupId from performLogin. For example, status 3 requests the stream from
	 * uri, while status 0 or 2 only shows the upgrade dialog.
	 */
	public static void getAndPlayStreamLinkAfterLogin(final String uri,final SherlockActivity a,int status) {

		// Only group 3 may play streams; everyone else is offered an upgrade
		if (status != 3) {
			try {
				final SherlockActivity context = a;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Upgrade");
				builder.setMessage(R.string.upgrade_account_message);
				String positiveText = "Upgrade to Premium";
				String negativeText = "Later";

				builder.setPositiveButton(positiveText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// The browser page opens at once; the stored alert is dismissed
								// 500 ms later, if it is still showing.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											if (alert != null)
												if (alert.isShowing())
													alert.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}, 500);
								String username = PreferenceManager
										.getDefaultSharedPreferences(context)
										.getString("user_name", null);
								// Builds the monthly cart URL with the saved "user_name" as a
								// custom field.
								String url = "https://www.billing.example/cart.php?a=add&pid=1&customfield[2]="
										+ username + "&billingcycle=monthly";
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								context.startActivity(browserIntent);

							}
						});
				builder.setNegativeButton(negativeText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											try {
												if (alert != null)
													if (alert.isShowing())
														alert.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									}, 550);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				// show() returns the created dialog, which is kept in the static alert for the
				// delayed dismissals.
				alert = builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The progress dialog appears after 500 ms, and the response callback dismisses it 600
			// ms after arrival. Both are posted to the UI looper, so a response at 100 ms
			// dismisses at 700 ms, after the show at 500 ms.
			final ProgressDialog pd; 
			pd = StreamLive.createProgressDialog(a, "Connecting...",
					"Please wait...");

			try {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							pd.show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, 500);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A 200 body is expected to be JSON with streamer, file and token fields; the same
			// cookie store carries the session.
			new AsyncHttpRequest(new AjaxCallback() {

				@Override
				public void run(int statusCode, String response) {
					try {
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										try {
											if (pd != null)
												if (pd.isShowing())
													pd.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}, 600);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (statusCode == 200) {
						// This view intent carries the raw response as its data and is the one
						// handed to the external-player branch below.
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri video = Uri.parse(response);
						intent.setData(video);

						Logger.write(response);

						// A blank or whitespace-only body gets a toast and starts nothing.
						if (response.trim().length() == 0) {
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(a,
											"Unable to retrieve stream url!",
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {

							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The built-in player is always used; the MX Player branch is never taken
									boolean femi = true;
									if (femi) {
										Intent intent = new Intent(a,
												PlayerActivity.class);
										try {
											// getString throws JSONException if streamer, file or
											// token is missing, as does a body that is not JSON;
											// both cases end in the retry toast.
											JSONObject jObj = new JSONObject(
													response);
											String video = jObj.getString("streamer");
											String path = jObj.getString("file");
											String token = jObj.getString("token");

											intent.putExtra("url", video);
											 intent.putExtra("token", token);
											intent.putExtra("filepath", path);
											// NEW_TASK lets the player start from the activity
											// passed in as a plain SherlockActivity.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											a.startActivity(intent);
										} catch (JSONException e) {
											Log.d("LiveSportsChannel",
													e.toString());
											Toast.makeText(a, "Network Error, Please retry",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										try {
											intent.setPackage("com.mxtech.videoplayer.ad");
											a.startActivity(intent);
										} catch (ActivityNotFoundException enfe) {
											try {
												intent.setPackage("com.mxtech.videoplayer.pro");
												a.startActivity(intent);
											} catch (ActivityNotFoundException enfee) {
												final AlertDialog.Builder ad = StreamLive.createAlertDialog(a, 
														"Error",
														"MX Player not found. Do you want to dowload it now?");
												ad.setPositiveButton("Yes",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialogInterface,
																	int which) {
																String download_url = "https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad";
																Intent browserIntent = new Intent(
																		Intent.ACTION_VIEW,
																		Uri.parse(download_url));
																a.startActivity(browserIntent);
																try {
																	ad.create().dismiss();
																} catch (Exception e) {
																}
															}
														});
												ad.setNegativeButton("No",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialogInterface,
																	int which) {
																try {
																	ad.create().dismiss();
																} catch (Exception e) {
																}
															}
														});
												ad.create().show();
											}
										}
									}
								}
							});
						}
					} else {
						// Any non-200 status ends with a connection-error toast and no player.
						StreamLive.showToast(a, a.getString(R.string.connection_error),
								Toast.LENGTH_SHORT);
					}
				}
			}).enableCookies(StreamLive.myCookieStore).disableCaching()
					.load(uri);
		}
	}

	private String links;
	/**
	 * Every play request goes through performLogin first, so the account group is checked again
	 * for each stream.
	 */
	public static void getAndPlayStreamLink(final String uri, SherlockActivity a) {
		performLogin(uri, a);
	}

	/**
	 * Builds categoryList from the de-duplicated category names, starting with "All".
	 */
	public void getcategories() {
		for (String dat : uniqueCats(unique(HandleLiveSportsXML.eventList))) {
			SportsChannelData d = new SportsChannelData();
			d.channelName = dat;
			categoryList.add(d);
		}

	}

	/**
	 * set.add keeps only the first of events that are equal by EventData's equals and hashCode,
	 * but their categories can still repeat. For example, events A (Soccer), B (Soccer) and C
	 * (Tennis) give [Soccer, Soccer, Tennis].
	 */
	private List<String> unique(List<EventData> events) {

		List<String> list = new ArrayList<String>();
		Set<EventData> set = new HashSet<EventData>();
		for (EventData obj : events) {
			if (set.add(obj)) {
				list.add(obj.getCategory());
			}
		}

		return list;
	}

	/**
	 * Clears and refills the uniqueList field and returns that same instance, keeping first-seen
	 * order. For example, [Soccer, Soccer, Tennis] becomes [All, Soccer, Tennis].
	 */
	private List<String> uniqueCats(List<String> events) {
		uniqueList.clear();
		Set<String> set = new HashSet<String>();
		uniqueList.add("All");
		for (String obj : events) {
			if (set.add(obj)) {
				uniqueList.add(obj);
			}
		}

		return uniqueList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_botton:
			mylist.clear();
			String ct = (String) categorySpinner.getSelectedItem();

			// Position 0 is "All" and copies every event; any other position keeps only the events
			// whose category exactly matches the selected name.
			if (categorySpinner.getSelectedItemPosition() != 0) {
				for (EventData dat : HandleLiveSportsXML.eventList) {
					if (dat.getCategory().contentEquals(ct))
						mylist.add(dat);
				}
			} else {
				for (EventData dat : HandleLiveSportsXML.eventList) {
					mylist.add(dat);
				}
			}
			// Re-binds the grid to the same adapter before the change notification.
			channelLV.setAdapter(adapter);

			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	/**
	 * Loads the feed off the UI thread behind a progress dialog that cannot be cancelled, then
	 * rebuilds the grid and spinner in onPostExecute.
	 */
	class DownloadLiveSports extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(LiveSportsActivity.this);
			pd.setMessage("Please wait...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... f_url) {

			// eventList is static, so this clears the data shared by every instance of the
			// activity before the new fetch.
			HandleLiveSportsXML.eventList.clear();
			uniqueList.clear();

			// The data reaches onPostExecute through the static eventList, not through the
			// returned value.
			obj.fetchXML();
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			if (pd != null)
				if (pd.isShowing())
					pd.dismiss();

			// Must run before the spinner is built, because it refills uniqueList, which provides
			// the spinner entries.
			getcategories();
			// The grid shows mylist, so it changes here on the UI thread, not while the feed loads.
			mylist.clear();
			mylist.addAll(HandleLiveSportsXML.eventList);
			adapter.notifyDataSetChanged();

			// The spinner starts at position 0, "All", matching the unfiltered grid just filled.
			String[] srr = uniqueList.toArray(new String[0]);
			searchAdapter = new ArrayAdapter<String>(LiveSportsActivity.this,
					android.R.layout.simple_dropdown_item_1line, srr);
			categorySpinner.setAdapter(searchAdapter);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows one event's links in a "Choose Channel" dialog; picking one starts the login-and-play
	 * chain with its channelLink and closes the dialog.
	 */
	public void displayLinksList(ArrayList<SportsChannelData> list) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_custom);
		dialog.setTitle("Choose Channel");
		final ListView typeLV = (ListView) dialog.findViewById(R.id.typeLV);
		typeLV.setAdapter(new CustomDialogAdapter(getApplicationContext(), 1,
				list));

		typeLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SportsChannelData data = (SportsChannelData) parent
						.getItemAtPosition(position);

				getAndPlayStreamLink(data.channelLink, LiveSportsActivity.this);

				dialog.cancel();
			}
		});
		dialog.show();
	}

}
