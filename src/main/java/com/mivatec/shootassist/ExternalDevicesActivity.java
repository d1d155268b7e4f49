/*
 * Provides a screen for choosing, connecting and configuring an external rangefinder and the
 * spoken-output service, backed by the shared BallisticModel. onCreate reads that model to decide
 * which controls are shown and checked. It then attaches listeners that write user changes
 * straight back into the model and start or stop the rangefinder and utterance services. A
 * broadcast receiver, registered at the end of onCreate and removed in onDestroy, updates the
 * status text and control visibility when a device connects or disconnects, when Bluetooth turns
 * off, or when a new wind azimuth arrives. onPause saves the settings to the "MyPref" preferences.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mivatec.shootassist.Services.HawkEyeRangefinderService;
import com.mivatec.shootassist.Services.MTCRangefinderService;
import com.mivatec.shootassist.Services.UtteranceService;
import com.mivatec.shootassist.mySpinner.mySpinner;

import unnamed.BallisticModel;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NotificationHelper;
import unnamed.ServiceUtils;
import unnamed.Units;
import unnamed.ArrayUtils;

public class ExternalDevicesActivity extends Activity {
	
	/**
	 * Model obtained through getInstance. Every handler below reads and writes its fields
	 * directly, and onPause persists a subset of them.
	 */
	BallisticModel deviceState=BallisticModel.getInstance(null);
	
	ToggleButton establishToggle;
	ToggleButton utteranceToggle;
	TextView defaultRFTextView;
	TextView statusTextView;
	mySpinner deviceTypeSpinner;
	Button defaultRFButton;
	Button pushTimeoutButton;
	EditText timeoutEditText;
	TextView timeoutTextView;
	RadioGroup rfUnitsRadioGroup;
	RadioGroup uttUnitsRadioGroup;
	CheckBox autoConnectCheckBox;
	Button removeDefaultRFButton;
	CheckBox autoUttStartCheckBox;
	CheckBox autoPushMtcTimeoutCheckBox;
	TextView answerUnitsTextView;
	CheckBox horizontalCorrectionCheckBox;
	CheckBox horizontalCorrectionRFCheckBox;
	TextView windAzimuthTextView;
	Button windAzimuthButton;
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // Wraps the base context before the activity uses it, so the strings fetched with
	    // getString come from the context LocaleHelper returns.
	    super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		App.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_devices);

		timeoutEditText= (EditText) findViewById(R.id.timeoutEditText);
		timeoutTextView= (TextView) findViewById(R.id.timeoutTextView);
		pushTimeoutButton= (Button) findViewById(R.id.pushTimeoutButton);
		deviceTypeSpinner=(mySpinner) findViewById(R.id.deviceTypeSpinner);
		establishToggle=(ToggleButton) findViewById(R.id.establishButton);
		statusTextView=(TextView) findViewById(R.id.statusTextView);
		defaultRFTextView=(TextView) findViewById(R.id.defaultRFTextView);
		defaultRFButton=(Button) findViewById(R.id.defaultRFButton);
		rfUnitsRadioGroup=(RadioGroup) findViewById(R.id.rf_udrlUnitsRadioGroup);
		uttUnitsRadioGroup=(RadioGroup) findViewById(R.id.utt_udrlUnitsRadioGroup);
		utteranceToggle=(ToggleButton) findViewById(R.id.startUtteranceButton);
		autoConnectCheckBox=(CheckBox) findViewById(R.id.autoConnectCheckBox);
		horizontalCorrectionCheckBox=(CheckBox) findViewById(R.id.horizontalCorrectionCheckBox);
		horizontalCorrectionRFCheckBox=(CheckBox) findViewById(R.id.horizontalCorrectionRFCheckBox);
		removeDefaultRFButton=(Button) findViewById(R.id.removeDefaultRFButton);
		autoUttStartCheckBox=(CheckBox) findViewById(R.id.autoUttStartCheckBox);
		autoPushMtcTimeoutCheckBox=(CheckBox) findViewById(R.id.autoPush_mtcTimeoutCheckBox);
		answerUnitsTextView=(TextView) findViewById(R.id.answerUnitsTextView);
		windAzimuthTextView=(TextView) findViewById(R.id.windAzimuthTextView);
		windAzimuthButton=(Button) findViewById(R.id.windAzimuthButton);
		
		// Spinner positions are indexes into rfTypeNames, and the establish toggle uses the same
		// index into rfServiceClasses, so both arrays must stay in the same order.
		ArrayAdapter<String> deviceTypeSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, deviceState.rfTypeNames);
		deviceTypeSpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		deviceTypeSpinner.setAdapter(deviceTypeSpinnerArrayAdapter);
		
		// Timeout controls belong to the MTC link only. The receiver later shows or hides the same
		// four views on MTC connect and disconnect events.
		if(deviceState.sendMtcCorrectionEnabled){ //если режим MTC-связи, пуш таймаута включен
			timeoutEditText.setVisibility(View.VISIBLE);
			timeoutTextView.setVisibility(View.VISIBLE);
			pushTimeoutButton.setVisibility(View.VISIBLE);
			autoPushMtcTimeoutCheckBox.setVisibility(View.VISIBLE);
		}
		else{
			timeoutEditText.setVisibility(View.GONE);
			timeoutTextView.setVisibility(View.GONE);
			pushTimeoutButton.setVisibility(View.GONE);
			autoPushMtcTimeoutCheckBox.setVisibility(View.GONE);
		}
		
		// With neither correction mode on, no rangefinder counts as connected, so the default-RF
		// button and the answer-units choice are hidden.
		if(!deviceState.sendHawkCorrectionEnabled && !deviceState.sendMtcCorrectionEnabled){//RF не установлен
			statusTextView.setText(getString(R.string.external_activity_status_disconnected));
			defaultRFButton.setVisibility(View.GONE);
			rfUnitsRadioGroup.setVisibility(View.GONE);
			answerUnitsTextView.setVisibility(View.GONE);
		}
		else{
			// The status reads as the connected label, then the model name, then the device
			// address.
			statusTextView.setText(String.format("%s %s %s",getString(R.string.external_activity_status_connected),deviceState.currentUnitsName,deviceState.pendingRfAddress));
			defaultRFButton.setVisibility(View.VISIBLE);
			rfUnitsRadioGroup.setVisibility(View.VISIBLE);
			answerUnitsTextView.setVisibility(View.VISIBLE);
		}
		
		// The three Nohawk names decide which extras show. HP hides units, horizontal correction
		// and wind azimuth. H/mini shows units and horizontal correction. P also shows wind
		// azimuth. Any other name keeps the visibility set above. The receiver repeats this block
		// on HE connect, so edits must be made in both places.
		if(deviceState.sendHawkCorrectionEnabled){//включен режим Nohawk
			if(deviceState.currentUnitsName.equals("Nohawk HP")){
				rfUnitsRadioGroup.setVisibility(View.GONE);
				answerUnitsTextView.setVisibility(View.GONE);
				horizontalCorrectionRFCheckBox.setVisibility(View.GONE);
				windAzimuthTextView.setVisibility(View.GONE);
				windAzimuthButton.setVisibility(View.GONE);
			}
			
			if(deviceState.currentUnitsName.equals("Nohawk H/mini")){
				rfUnitsRadioGroup.setVisibility(View.VISIBLE);
				answerUnitsTextView.setVisibility(View.VISIBLE);
				horizontalCorrectionRFCheckBox.setVisibility(View.VISIBLE);
				windAzimuthTextView.setVisibility(View.GONE);
				windAzimuthButton.setVisibility(View.GONE);
			}
			
			if(deviceState.currentUnitsName.equals("Nohawk P")){
				rfUnitsRadioGroup.setVisibility(View.VISIBLE);
				answerUnitsTextView.setVisibility(View.VISIBLE);
				horizontalCorrectionRFCheckBox.setVisibility(View.VISIBLE);
				windAzimuthTextView.setVisibility(View.VISIBLE);
				windAzimuthButton.setVisibility(View.VISIBLE);
				
				// Nothing is written to the label until the atmosphere is loaded. After that,
				// magnetometerReady true shows the wait text, and false shows the stored angle
				// rounded to whole degrees, so 123.6 gives 124°.
				if(deviceState.atmosphereLoaded==true){
					if(deviceState.magnetometerReady==true){
						windAzimuthTextView.setText(String.format("%s %s",getString(R.string.external_activity_wind_azimuth),
								getString(R.string.external_activity_wind_azimuth_wait)));	
					}
					else{
						windAzimuthTextView.setText(String.format("%s %.0f\u00B0",getString(R.string.external_activity_wind_azimuth),deviceState.absoluteWindAngle));
					}
				}
			}
		}
		else{
			horizontalCorrectionRFCheckBox.setVisibility(View.GONE);
			windAzimuthTextView.setVisibility(View.GONE);
			windAzimuthButton.setVisibility(View.GONE);
		}
		
		// The toggle reflects whether either rangefinder service is already running. It is set
		// before its listener is attached below, so this call neither starts nor stops a service.
		if(!ServiceUtils.isServiceRunning(MTCRangefinderService.class.getName())
				&& !ServiceUtils.isServiceRunning(HawkEyeRangefinderService.class.getName())){
			deviceTypeSpinner.setEnabled(true);
			establishToggle.setChecked(false);
		}else{
			deviceTypeSpinner.setEnabled(false);
			establishToggle.setChecked(true);			
		}
		
		// defaultRfTypeName serves as the no-default marker. With a saved default, the spinner is
		// locked to that type. Otherwise it selects the current type and keeps the enabled state
		// set above.
		if(!deviceState.defaultRfType.equals(deviceState.defaultRfTypeName)){
			int i=ArrayUtils.indexOf(deviceState.rfTypeNames, deviceState.defaultRfType);
			deviceTypeSpinner.setSelection(i);
			deviceTypeSpinner.setEnabled(false);
			defaultRFTextView.setText(String.format("%s %s %s", getString(R.string.external_activity_default_rf), deviceState.defaultRfType, deviceState.defaultRfAddress));
		}
		else{
			int i=ArrayUtils.indexOf(deviceState.rfTypeNames, deviceState.currentUnitsName);
			deviceTypeSpinner.setSelection(i);
			defaultRFTextView.setText(String.format("%s %s", getString(R.string.external_activity_default_rf), "-"));
		}
		
		// Auto-connect and removal apply only when a default address is stored; an empty string
		// means none.
		if(deviceState.defaultRfAddress.equals("")){
			autoConnectCheckBox.setVisibility(View.GONE);
			removeDefaultRFButton.setVisibility(View.GONE);
		}else{
			autoConnectCheckBox.setVisibility(View.VISIBLE);
			removeDefaultRFButton.setVisibility(View.VISIBLE);
		}
		
		// Initial states are set before any listener is attached, so these calls do not write back
		// into the model.
		autoConnectCheckBox.setChecked(deviceState.autoRfConnect);
		autoUttStartCheckBox.setChecked(deviceState.autoUttStart);
		horizontalCorrectionCheckBox.setChecked(deviceState.pronounceHorizontalCorrection);
		horizontalCorrectionRFCheckBox.setChecked(deviceState.showHorizontalCorrectionRf);
		
		// Mode codes map to buttons as 0 dash, 1 MOA, 2 mrad, 3 clicks, 5 cm, 6 inch and -1 none.
		// Code 4 has no button in this group, so this code checks nothing for it.
		if(deviceState.rangefinderUnitsMode==0){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_dashRadioButton);}
		if(deviceState.rangefinderUnitsMode==1){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_moaRadioButton);}
		if(deviceState.rangefinderUnitsMode==2){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_mradRadioButton);}
		if(deviceState.rangefinderUnitsMode==3){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_clicksRadioButton);}
		if(deviceState.rangefinderUnitsMode==5){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_cmRadioButton);}
		if(deviceState.rangefinderUnitsMode==6){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_inchRadioButton);}
		if(deviceState.rangefinderUnitsMode==-1){rfUnitsRadioGroup.check(R.id.rf_udrlUnits_noneRadioButton);}
		
		// Spoken units use 0 to 3 like the rangefinder group, plus 4 for the sight-height button,
		// whose label is set from Units.sightHeightUnit below.
		if(deviceState.uttUdrlUnits==0){uttUnitsRadioGroup.check(R.id.utt_udrlUnits_dashRadioButton);}
		if(deviceState.uttUdrlUnits==1){uttUnitsRadioGroup.check(R.id.utt_udrlUnits_moaRadioButton);}
		if(deviceState.uttUdrlUnits==2){uttUnitsRadioGroup.check(R.id.utt_udrlUnits_mradRadioButton);}
		if(deviceState.uttUdrlUnits==3){uttUnitsRadioGroup.check(R.id.utt_udrlUnits_clicksRadioButton);}
		if(deviceState.uttUdrlUnits==4){uttUnitsRadioGroup.check(R.id.utt_udrlUnits_poiRadioButton);}
		
		// The checked state mirrors whether UtteranceService is running. It is set before the
		// listener is attached, so no service call results.
		utteranceToggle.setChecked(ServiceUtils.isServiceRunning(UtteranceService.class.getName()));
		
		RadioButton poiRadioButton=(RadioButton) this.findViewById(R.id.utt_udrlUnits_poiRadioButton);//id радиобаттона "высота оружия"
		poiRadioButton.setText(Units.sightHeightUnit);
		
		// The timeout is shown as a plain decimal integer, the same form onTimeoutButtonClick
		// parses back.
		timeoutEditText.setText(Integer.toString(deviceState.mtcRfTimeout));
		autoPushMtcTimeoutCheckBox.setChecked(deviceState.autoPushMtcRfTimeout);
		
		// Each checkbox listener writes its flag straight into the model, where onPause picks it
		// up for saving.
		autoConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            deviceState.autoRfConnect = isChecked; 
	        }
	    });
		
		autoPushMtcTimeoutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            deviceState.autoPushMtcRfTimeout = isChecked; 
	        }
	    });
		
		autoUttStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            deviceState.autoUttStart = isChecked; 
	        }
	    });
		
		horizontalCorrectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            deviceState.pronounceHorizontalCorrection = isChecked; 
	        }
	    });

		horizontalCorrectionRFCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            deviceState.showHorizontalCorrectionRf = isChecked; 
	        }
	    });
	    
		// Checking starts the service class at the spinner's index and locks the spinner, so the
		// index cannot change before unchecking stops that same class. Unchecking resets
		// currentUnitsName to the no-device name and re-enables the spinner only when no default
		// rangefinder is saved. The receiver's Bluetooth-off branch unchecks this toggle, which
		// runs this path and stops the service.
		establishToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
	        @Override
	        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	        	int i = deviceTypeSpinner.getSelectedItemPosition();
	        	if(arg1){
	        		deviceState.currentUnitsName=deviceState.rfTypeNames[i];
					NotificationHelper.startServiceCompat(ExternalDevicesActivity.this,deviceState.rfServiceClasses[i]);
					deviceTypeSpinner.setEnabled(false);
				}else{			
					deviceState.currentUnitsName=deviceState.defaultRfTypeName;
				   	Intent intent=new Intent(ExternalDevicesActivity.this,deviceState.rfServiceClasses[i]);
				   	stopService(intent);
				   	deviceTypeSpinner.setEnabled(deviceState.defaultRfType.equals(deviceState.defaultRfTypeName));
				}
	        }
	    });
		
		// Starts or stops UtteranceService to match the toggle; no model field changes here.
		utteranceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	        	
	        	if(arg1){
	        		NotificationHelper.startServiceCompat(ExternalDevicesActivity.this,UtteranceService.class);
	        	}
	        	else{
	        		Intent intent=new Intent(ExternalDevicesActivity.this,UtteranceService.class);
				   	stopService(intent);
	        	}
	        }
	    });
		
		// This is the reverse of the mapping applied in onCreate. Ids not listed leave the mode
		// unchanged.
		rfUnitsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId)
		    {
		        switch(checkedId){
		            case R.id.rf_udrlUnits_dashRadioButton:
		                deviceState.rangefinderUnitsMode = 0;
		                break;
		            case R.id.rf_udrlUnits_moaRadioButton:
		            	deviceState.rangefinderUnitsMode = 1;
		                break;
		            case R.id.rf_udrlUnits_mradRadioButton:
		                deviceState.rangefinderUnitsMode = 2;
		                break;
		            case R.id.rf_udrlUnits_clicksRadioButton:
		                deviceState.rangefinderUnitsMode = 3;
		                break;
		            case R.id.rf_udrlUnits_cmRadioButton:
		            	deviceState.rangefinderUnitsMode = 5;
		            	break;
		            case R.id.rf_udrlUnits_inchRadioButton:
		            	deviceState.rangefinderUnitsMode = 6;
		            	break;
		            case R.id.rf_udrlUnits_noneRadioButton:
		                deviceState.rangefinderUnitsMode = -1;
		                break;
		        }
		    }
		});
		
		// This is the reverse of the spoken-units mapping in onCreate, with 4 for the sight-height
		// button.
		uttUnitsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId)
		    {
		        switch(checkedId){
		            case R.id.utt_udrlUnits_dashRadioButton:
		            	deviceState.uttUdrlUnits = 0;
		                break;
		            case R.id.utt_udrlUnits_moaRadioButton:
		            	deviceState.uttUdrlUnits = 1;
		                break;
		            case R.id.utt_udrlUnits_mradRadioButton:
		            	deviceState.uttUdrlUnits = 2;
		                break;
		            case R.id.utt_udrlUnits_clicksRadioButton:
		            	deviceState.uttUdrlUnits = 3;
		                break;
		            case R.id.utt_udrlUnits_poiRadioButton:
		            	deviceState.uttUdrlUnits = 4;
		                break;
		        }
		    }
		});
		
		// The filter covers connect and disconnect events for both rangefinder kinds, adapter
		// state changes and wind azimuth updates.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mivatec.shootassist.ACTION_GATT_MTC_CONNECTED");
		intentFilter.addAction("com.mivatec.shootassist.ACTION_GATT_MTC_DISCONNECTED");
		intentFilter.addAction("com.mivatec.shootassist.ACTION_GATT_HE_CONNECTED");
		intentFilter.addAction("com.mivatec.shootassist.ACTION_GATT_HE_DISCONNECTED");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.mivatec.shootassist.ACTION_WIND_AZIMUTH");
    	registerReceiver(connectionReceiver, intentFilter);

	}

	/**
	 * Saves the device currently held in the model as the default. With no pending address,
	 * nothing changes. Afterwards defaultRfType differs from defaultRfTypeName, which onCreate
	 * reads as a saved default and uses to lock the spinner.
	 */
	public void onDefaultRFButtonClick(View v) {
		
		if(!deviceState.pendingRfAddress.equals("")){
			deviceState.defaultRfAddress = deviceState.pendingRfAddress;
			deviceState.defaultRfType=deviceState.currentUnitsName;
			defaultRFTextView.setText(String.format("%s %s %s", getString(R.string.external_activity_default_rf), deviceState.defaultRfType, deviceState.pendingRfAddress));
			autoConnectCheckBox.setVisibility(View.VISIBLE);
			removeDefaultRFButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		LogHelper.logMessage("ExternalDevicesActivity", "onDestroy()");
		// Pairs with the registerReceiver call at the end of onCreate. Unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}


	@Override
	public void onPause(){
		LogHelper.logMessage("ExternalDevicesActivity","onPause()");
		BallisticModel state = deviceState;
		// Settings are written through the model's context each time the activity pauses, and
		// commit writes them synchronously before onPause returns. The pending address, current
		// model name and wind flags are not saved here.
		SharedPreferences.Editor editor = state.context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
		editor.putString("default_rf_address", state.defaultRfAddress);
		editor.putString("default_rf_type", state.defaultRfType);
		editor.putInt("rf_udrl_units", state.rangefinderUnitsMode);
		editor.putInt("utt_udrl_units", state.uttUdrlUnits);
		editor.putBoolean("auto_rf_connect", state.autoRfConnect);
		editor.putBoolean("auto_utt_start", state.autoUttStart);
		editor.putBoolean("pronounce_horizontal_correction", state.pronounceHorizontalCorrection);
		editor.putBoolean("show_horizontal_correction_rf", state.showHorizontalCorrectionRf);
		editor.putInt("mtc_rf_timeout", state.mtcRfTimeout);
		editor.putBoolean("auto_push_mtc_rf_timeout", state.autoPushMtcRfTimeout);
		editor.commit();
		super.onPause();
	}

	/**
	 * Clears the saved default back to the empty address and the no-default type name, and hides
	 * auto-connect and removal. The spinner unlocks only when neither rangefinder service is
	 * running, because the establish toggle needs the index unchanged while a service runs.
	 */
	public void onRemoveDefaultRFButtonClick(View v) {
		
		deviceState.defaultRfAddress = "";
		deviceState.defaultRfType=deviceState.defaultRfTypeName;
		defaultRFTextView.setText(getString(R.string.external_activity_default_rf));
		autoConnectCheckBox.setVisibility(View.GONE);
		removeDefaultRFButton.setVisibility(View.GONE);
		boolean rfWork=(ServiceUtils.isServiceRunning(MTCRangefinderService.class.getName()) 
				|| ServiceUtils.isServiceRunning(HawkEyeRangefinderService.class.getName()));
   		deviceTypeSpinner.setEnabled(!rfWork);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.logMessage("ExternalDevicesActivity","onResume()");
		// The theme is checked on every resume because onCreate is the only place it is applied.
		App.recreateIfThemeChanged(this);
	}

	public void onTimeoutButtonClick(View view) {
		// The field must hold a decimal int. Empty or non-numeric text is ignored, and nothing
		// is stored or broadcast.
		try{
			deviceState.mtcRfTimeout=Integer.parseInt(timeoutEditText.getText().toString());
		}catch(NumberFormatException e){
			return;
		}
		// The new value goes out as ACTION_TIMEOUT_CHANGED with the int extra "timeout". It stays
		// in the model whether or not anything receives the broadcast, and onPause saves it.
		Intent intent=new Intent();
		intent.setAction("com.mivatec.shootassist.ACTION_TIMEOUT_CHANGED");
		intent.putExtra("timeout",deviceState.mtcRfTimeout);
		sendBroadcast(intent);
		LogHelper.logMessage("ExternalDevicesActivity","Intent sended");
	}
	
	/**
	 * Acts only in Hawk mode. Setting both flags shows the wait text until an ACTION_WIND_AZIMUTH
	 * broadcast replaces it with the angle. While magnetometerReady stays true, onCreate and the
	 * HE connect branch also show the wait text.
	 */
	public void onWindAzimuthClick(View view) {
		if(deviceState.sendHawkCorrectionEnabled==true){
			deviceState.atmosphereLoaded=true;
			deviceState.magnetometerReady =true;	
			windAzimuthTextView.setText(String.format("%s %s",getString(R.string.external_activity_wind_azimuth),
					getString(R.string.external_activity_wind_azimuth_wait)));
		}
	}
	
	/**
	 * Updates the screen from service and system broadcasts. The MTC and HE checks form separate
	 * chains, but each action matches at most one branch. Only views change here. The exception is
	 * Bluetooth off, which unchecks the establish toggle and so runs its listener.
	 */
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			LogHelper.logMessage("ExternalDevicesActivity", "BroadcastReceiver -> onReceive()");
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			LogHelper.logMessage("ExternalDevicesActivity", "BroadcastReceiver -> onReceive() -> " + action);
			
			// MTC connect shows the timeout controls along with the default-RF button and answer
			// units; disconnect hides the same set.
			if (action.equals("com.mivatec.shootassist.ACTION_GATT_MTC_CONNECTED")){
				statusTextView.setText(String.format("%s %s %s",getString(R.string.external_activity_status_connected),deviceState.currentUnitsName,deviceState.pendingRfAddress));
				defaultRFButton.setVisibility(View.VISIBLE);
				timeoutEditText.setVisibility(View.VISIBLE);
				timeoutTextView.setVisibility(View.VISIBLE);
				pushTimeoutButton.setVisibility(View.VISIBLE);
				autoPushMtcTimeoutCheckBox.setVisibility(View.VISIBLE);
				rfUnitsRadioGroup.setVisibility(View.VISIBLE);
				answerUnitsTextView.setVisibility(View.VISIBLE);
			}
			
			else if (action.equals("com.mivatec.shootassist.ACTION_GATT_MTC_DISCONNECTED")){
				statusTextView.setText(getString(R.string.external_activity_status_disconnected));
				defaultRFButton.setVisibility(View.GONE);			
				timeoutEditText.setVisibility(View.GONE);
				timeoutTextView.setVisibility(View.GONE);
				pushTimeoutButton.setVisibility(View.GONE);
				autoPushMtcTimeoutCheckBox.setVisibility(View.GONE);
				rfUnitsRadioGroup.setVisibility(View.GONE);
				answerUnitsTextView.setVisibility(View.GONE);
			}
			
			// HE connect shows the default-RF button and then applies the same Nohawk model rules
			// as onCreate. The timeout controls are left as they are.
			if(action.equals("com.mivatec.shootassist.ACTION_GATT_HE_CONNECTED")){
				statusTextView.setText(String.format("%s %s %s",getString(R.string.external_activity_status_connected),deviceState.currentUnitsName,deviceState.pendingRfAddress));
				defaultRFButton.setVisibility(View.VISIBLE);
				
				if(deviceState.currentUnitsName.equals("Nohawk HP")){
					rfUnitsRadioGroup.setVisibility(View.GONE);
					answerUnitsTextView.setVisibility(View.GONE);
					horizontalCorrectionRFCheckBox.setVisibility(View.GONE);
					windAzimuthTextView.setVisibility(View.GONE);
					windAzimuthButton.setVisibility(View.GONE);
				}
				
				if(deviceState.currentUnitsName.equals("Nohawk H/mini")){
					rfUnitsRadioGroup.setVisibility(View.VISIBLE);
					answerUnitsTextView.setVisibility(View.VISIBLE);
					horizontalCorrectionRFCheckBox.setVisibility(View.VISIBLE);
					windAzimuthTextView.setVisibility(View.GONE);
					windAzimuthButton.setVisibility(View.GONE);
				}
				
				if(deviceState.currentUnitsName.equals("Nohawk P")){
					rfUnitsRadioGroup.setVisibility(View.VISIBLE);
					answerUnitsTextView.setVisibility(View.VISIBLE);
					horizontalCorrectionRFCheckBox.setVisibility(View.VISIBLE);
					windAzimuthTextView.setVisibility(View.VISIBLE);
					windAzimuthButton.setVisibility(View.VISIBLE);
					
					if(deviceState.atmosphereLoaded==true){
						if(deviceState.magnetometerReady==true){
							windAzimuthTextView.setText(String.format("%s %s",getString(R.string.external_activity_wind_azimuth),
									getString(R.string.external_activity_wind_azimuth_wait)));
						}
						else{
							windAzimuthTextView.setText(String.format("%s %.0f\u00B0",getString(R.string.external_activity_wind_azimuth),deviceState.absoluteWindAngle));
						}
					}
				}
			}
			
			else if (action.equals("com.mivatec.shootassist.ACTION_GATT_HE_DISCONNECTED")){
				// HE disconnect hides every HE-specific control, including the wind azimuth label
				// and button.
				statusTextView.setText(getString(R.string.external_activity_status_disconnected));
				defaultRFButton.setVisibility(View.GONE);
				rfUnitsRadioGroup.setVisibility(View.GONE);
				answerUnitsTextView.setVisibility(View.GONE);
				horizontalCorrectionRFCheckBox.setVisibility(View.GONE);
				windAzimuthTextView.setVisibility(View.GONE);
				windAzimuthButton.setVisibility(View.GONE);
			}
			
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				// Only STATE_OFF is acted on. ERROR is the fallback when the extra is missing, and
				// it is ignored like any other state.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	            switch (state) {
	                case BluetoothAdapter.STATE_OFF:
	                	establishToggle.setChecked(false);
	                    break;
	            }
			}
			
			if(action.equals("com.mivatec.shootassist.ACTION_WIND_AZIMUTH")){
				// The angle is read from the model, not from the intent, so the sender must store
				// it before broadcasting. It is rounded to whole degrees as in onCreate.
				windAzimuthTextView.setText(String.format("%s %.0f\u00B0",getString(R.string.external_activity_wind_azimuth),deviceState.absoluteWindAngle));
			}
		}
	};
}
