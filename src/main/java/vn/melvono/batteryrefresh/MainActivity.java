/*
 * Shows the battery state from the ACTION_BATTERY_CHANGED broadcast and lets the user delete
 * /data/system/batterystats.bin by running rm through su. The activity is locked to portrait and
 * hosts a single fragment that does all the work. onCreateView binds the views, wires the checkbox
 * and the wipe button, checks for the stats file and root in the background, and then registers
 * the receiver; onDestroy unregisters it and releases the sound player. The receiver writes
 * finallevel, which the wipe button reads, and firstalert, which the receiver itself uses to limit
 * the full-charge sound.
 */
package vn.melvono.batteryrefresh;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Only on a fresh start: on re-creation the fragment manager restores the existing
		// fragment, so adding another would stack a second fragment in the container, each
		// registering its own receiver.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	/**
	 * Static, so the system can re-create it when it restores the activity; it reaches the
	 * activity's registerReceiver, unregisterReceiver and getBaseContext through getActivity().
	 */
	public static class PlaceholderFragment extends Fragment {
		TextView batteryinfo, batterylevelvoltage;
		Button btWipe;
		CheckBox cbAlert;
		MediaPlayer alertsound;
		/**
		 * Last valid percentage from the receiver; it stays 0 until a broadcast has a present
		 * battery, a level of 0 or more and a positive scale, so until then the button always asks
		 * for confirmation.
		 */
		int finallevel;
		String statsfile ="batterystats.bin";
		String statspath = "/data/system/"+statsfile;
		/**
		 * firstalert arms the full-charge sound; the receiver clears it when the sound plays and
		 * sets it again once the level drops below 90.
		 */
		boolean alert = false, firstalert = true;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			batteryinfo = (TextView)rootView.findViewById(R.id.tvBatteryInfo);
			batterylevelvoltage = (TextView)rootView.findViewById(R.id.tvBatteryLevelVoltage);
			cbAlert = (CheckBox)rootView.findViewById(R.id.cbAlert);
			btWipe = (Button)rootView.findViewById(R.id.btRefresh);
			cbAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// The flag follows the checkbox, also when its state is restored; the receiver reads
				// it on each broadcast.
				alert = cbAlert.isChecked();
				}
			});
			btWipe.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// At 100 percent or more the wipe starts at once; below that, for example at
					// 85, a dialog must be confirmed first, and cancelling only closes it.
					if(finallevel>=100)
					DeleteBatteryStats();
					else
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());																					
						builder.setTitle(R.string.sconfirmwipe);
						builder.setMessage(R.string.sconfirmmsg);
						builder.setPositiveButton(R.string.sOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DeleteBatteryStats();
							dialog.dismiss();	
							}
						});
						builder.setNegativeButton(R.string.sCANCEL, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// This local shadows the boolean field alert only inside this block; the
						// receiver still reads the field.
						AlertDialog alert=builder.create();
						alert.show();
						
					}
				}
			});
			
			// The root check runs only if the stats file is visible; otherwise the missing-file
			// warning is shown and su is never tried here.
			if(!new File(statspath).exists())
				makealert(getResources().getString(R.string.sWarning1)+statsfile+" "+getResources().getString(R.string.sWarning2)).show();
			else new AsyncTask<Void, Void, Boolean>() {
				// su may wait for the user to grant root, so it runs off the main thread.
				@Override
				protected Boolean doInBackground(Void... params) {
					// Only whether su exits with status 0 matters here; an IOException or
					// interruption also counts as no root.
					return superuser("");
				}
				@Override
				protected void onPostExecute(Boolean root) {
					// The task can finish after the fragment is detached, and getResources on a
					// detached fragment throws, so the dialog is skipped then.
					if(isAdded()&&!root)makealert(getResources().getString(R.string.sRoot)).show();
				}
			}.execute();
			registerBatteryLevelReceiver();
			return rootView;
		}
		/**
		 * Called from the wipe button, either directly at full charge or from the confirm dialog's
		 * OK button.
		 */
		private void DeleteBatteryStats()
		{
		// Success is judged only by the exit status of rm run through su, off the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return superuser("rm "+statspath);
			}
			@Override
			protected void onPostExecute(Boolean deleted) {
				if(!isAdded())return;
				if(deleted)
					makealert(getResources().getString(R.string.sWipeSuccess)).show();
				else
					makealert(getResources().getString(R.string.sWipeFail)).show();
			}
		}.execute();
		}
		private String getStatusString(int status) {
			String s;
			switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				s = getResources().getString(R.string.sCharging);
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				s = getResources().getString(R.string.sDischarging);
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				s = getResources().getString(R.string.sFull);
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				s = getResources().getString(R.string.sNotcharging);
				break;
			default:
				s =  getResources().getString(R.string.sunknown);
				break;
			}

			return s;
		}

		/**
		 * Any value not listed, including the -1 that the receiver uses when the extra is missing,
		 * keeps the unknown string.
		 */
		private String getPlugTypeString(int plugged) {
			String s = getResources().getString(R.string.sunknown);

			switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				s = "AC";
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				s = "USB";
				break;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				s = "Wireless";
				break;
			}

			return s;
		}

		/**
		 * Health values not listed here, such as cold, fall through to the unknown string.
		 */
		private String getHealthString(int health) {
			String s = getResources().getString(R.string.sunknown);

			switch (health) {
			case BatteryManager.BATTERY_HEALTH_GOOD:
				s = getResources().getString(R.string.sGood);
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				s = getResources().getString(R.string.sOverHeat);
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				s = getResources().getString(R.string.sDead);
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				s = getResources().getString(R.string.sOverVoltage);
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				s = getResources().getString(R.string.sFailure);
				break;
			}

			return s;
		}

		private void registerBatteryLevelReceiver() {
			IntentFilter intentFilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// Registered on the fragment's activity. This broadcast is sticky, so the receiver gets
			// the current state right away. It is paired with the unregister in onDestroy.
			getActivity().registerReceiver(battery_receiver, intentFilter);
		}

		private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// level stays 0 when the battery is absent or the level or scale is missing, so
				// the display and the alert check then see 0.
				int level = 0;
				int scale = -1;
				boolean present = false;
				String technology = "";
				int plugged = -1;
				int health = 0;
				int status = 0;
				int temperature = 0;
				int voltage = 0;

				present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,
						false);
				technology = intent
						.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
						0);
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						0);
				int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				// The extra is in tenths of a degree, and integer division truncates it, so 315
				// shows as 31°C.
				temperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
				voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

				if (present) {
					// This guards against a missing level (-1) and division by a zero scale; for
					// example, rawlevel 45 with scale 50 gives 4500 / 50 = 90.
					if (rawlevel >= 0 && scale > 0)
						finallevel = level = (rawlevel * 100) / scale;
					if (technology.isEmpty())
						technology = getResources().getString(R.string.sunknown);

					String sTemp = "";
					// Zero is treated as no reading, as is a zero voltage below.
					if (temperature == 0) {
						sTemp = getResources().getString(R.string.sunknown);
					} else
						sTemp =temperature + "\u00b0C";

					String sVol = "";
					if (voltage == 0) {
						sVol = getResources().getString(R.string.sunknown);
					} else
						sVol = voltage + "mV";
					String lvvol = "";
					lvvol+=getResources().getString(R.string.sbatterylevel)+" " + level + "%\n";
					lvvol+=getResources().getString(R.string.svoltage)+" " + sVol;
					String info = "";
					info+=getResources().getString(R.string.stechnology)+" " + technology + "\n";
					info+=getResources().getString(R.string.splugged)+" " + getPlugTypeString(plugged) + "\n";
					info+=getResources().getString(R.string.shealth)+" "+ getHealthString(health) + "\n";
					info+=getResources().getString(R.string.sstatus)+" " + getStatusString(status) + "\n";
					info+=getResources().getString(R.string.stemp)+" " + sTemp;
					batteryinfo.setText(info);
					batterylevelvoltage.setText(lvvol);
				} else {
					batteryinfo.setText(R.string.snotpresent);
					batterylevelvoltage.setText(R.string.snotpresent);
				}
				// Levels from 90 to 99 leave firstalert unchanged. So after the sound plays at
				// 100, a drop to 95 and a return to 100 stays silent, while a drop to 85 and a
				// return to 100 plays it again. An absent battery gives level 0 and re-arms the
				// sound.
				if (level<90)firstalert=true;
				if (alert&&level >= 100 && firstalert) {
					firstalert=false;
					if(alertsound!=null)alertsound.release();
					// Uses the activity's base context. Any earlier player is released
					// before a new one is created.
					alertsound = MediaPlayer.create(getActivity().getBaseContext(),
							R.raw.alertsound);
					alertsound.start();
				}
				
			}
		};

		@Override
		public void onDestroy() {
			// This must pair with the registration in onCreateView; a receiver left registered
			// would keep updating this destroyed fragment's views.
			getActivity().unregisterReceiver(battery_receiver);
			if(alertsound!=null)alertsound.release();
			super.onDestroy();
		}
		/**
		 * Returns the builder rather than a dialog, so each caller calls show(); the OK button has
		 * no listener and only closes the dialog.
		 */
		private AlertDialog.Builder makealert(String message)
		{
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(getActivity());
			alertDialog.setMessage(message);
			alertDialog.setNeutralButton(R.string.sOK, null);
			return alertDialog;
		}
		// Runs the command through su; true only if it exited with 0
		private boolean superuser(String command){
		// exit starts at -1, so any exception leaves succeeded false.
		int exit = -1;
		boolean succeeded=false;
		try {
		final String[] suCommand = new String[]{
				"su",
				"-c",
				command
		};
		// The array form hands the command to su as a single argument after -c, so Runtime does
		// not split it on spaces.
		Process p = Runtime.getRuntime().exec(suCommand);
		// waitFor blocks until su exits, which may include waiting for the user to grant root;
		// this is why both callers run it inside doInBackground.
		exit = p.waitFor();
		p.destroy();
		if(exit==0)succeeded=true;
		} catch (IOException ex) {

		} catch (InterruptedException e) {

		}return succeeded;
		}
	}


}
