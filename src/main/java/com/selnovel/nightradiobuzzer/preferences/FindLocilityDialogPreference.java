/*
 * Lets the user pick a locality and stores its id, city, state and country through
 * PropertyProvider. Binding fills four text views from the stored values. The user either types a
 * name and presses Find, which queries NetUtils by name, or presses Detect, which reverse-geocodes
 * the application's last location and queries NetUtils by those coordinates. Both run the blocking
 * lookup on the io scheduler and hand the list to handleSearchResult on the main thread, which
 * fills the views directly or through a chooser. Only the positive button writes the views back,
 * so a search alone changes nothing stored.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.Locality;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.NetUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog which helps to select locality (city/woeid)
 */
public class FindLocilityDialogPreference extends DialogPreference {
    /**
     * Context given to the constructor; used for strings, toasts, the keyboard service and the
     * chooser dialog.
     */
    private Context mContext = null;

    /**
     * Bound dialog view, kept so showToast can post to the UI thread.
     */
    private View mContentView = null;
    private EditText mTextInput = null;
    private TextView mCity = null;
    private TextView mCountry = null;
    private TextView mState = null;
    private TextView mWoeid = null;
    private Button mFind = null;
    private Button mDetect = null;

    private PropertyProvider mPropertyProvider = null;

    public FindLocilityDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FindLocilityDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        mContext = ctx;
        mPropertyProvider = PropertyProvider.getProvider(ctx);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        mContentView = v;
        mTextInput = (EditText) v.findViewById(R.id.etCity);
        mCity = (TextView) v.findViewById(R.id.tvCity);
        mState = (TextView) v.findViewById(R.id.tvState);
        mCountry = (TextView) v.findViewById(R.id.tvCountry);
        mWoeid = (TextView) v.findViewById(R.id.tvWoeid);
        mFind = (Button) v.findViewById(R.id.btnFind);
        mFind.setOnClickListener(mFindButtonListener);
        mDetect = (Button) v.findViewById(R.id.btnDetect);
        mDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetectLocality();
            }
        });
        initValues();
    }

    private void initValues() {
        // The three locality parts live under their own string-resource keys, while the id is
        // stored under this preference's key; each reads as an empty string when absent.
        String city = mPropertyProvider.getString(mContext.getString(R.string.PREF_LOCALITY_CITY), "");
        String state = mPropertyProvider.getString(mContext.getString(R.string.PREF_LOCALITY_STATE), "");
        String country = mPropertyProvider.getString(mContext.getString(R.string.PREF_LOCALITY_COUNTRY), "");
        String value = mPropertyProvider.getString(getKey(), "");
        mCity.setText(city);
        mState.setText(state);
        mCountry.setText(country);
        mWoeid.setText(String.valueOf(value));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves the stored values as they were.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                //save values
                String woeid = mWoeid.getText().toString();
                mPropertyProvider.setProperty(getKey(), woeid);
                mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_CITY), mCity.getText().toString());
                mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_STATE), mState.getText().toString());
                mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_COUNTRY), mCountry.getText().toString());
            } catch (Throwable e) {
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                showDialog(null);
            }
        }
    }

    private View.OnClickListener mFindButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String input = mTextInput.getText().toString();
            // An empty field starts no search.
            if (input.length() > 0) {

                handleSearch(input);
            }
        }
    };

    private void handleSearch(String input) {
        // Running the blocking request on the io scheduler keeps network work off the main thread,
        // and observeOn brings the list back there because handleSearchResult touches views. Any
        // failure, including a null list, which fromCallable reports as an error, ends in the
        // toast.
        Observable.fromCallable(() -> NetUtils.getLocalityBlocking(input))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSearchResult, e -> {
                    showToast(mContext.getString(R.string.unable_to_get_location));
                });
    }

    private void handleSearchResult(List<Locality> result) {
        int cnt = result.size();
        // For example, a search returning two localities goes straight to the chooser; the
        // keyboard is hidden only after a single hit or after an item is chosen.
        switch (cnt) {
            case 0:
                showToast(mContext.getString(R.string.lblNothingFound));
                break;

            case 1: //just one locaility found
                updateLocalityViews(result.get(0));
                hideKeyboard();
                break;
            default: //multiple locality was found, let user select
                onMultipleSearchResult(result);
        }
    }

    public void onMultipleSearchResult(final List<Locality> result) {
        // Each row shows the Locality's toString text; the tapped row index picks the same element
        // back out of the list.
        ArrayAdapter<Locality> adapter = new ArrayAdapter<>(mContext, android.R.layout.select_dialog_item, result);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.lblLocality);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                Locality l = result.get(which);
                onMultipleLocalitySelectItem(l);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so the dialog view must already be bound.
        imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
    }

    /**
     * Protected hook, called with the item the user tapped in the chooser.
     */
    protected void onMultipleLocalitySelectItem(Locality selectedItem) {
        updateLocalityViews(selectedItem);
    }

    /**
     * City, country and id are written; a locality has no state, so the state view is cleared and
     * the positive button saves it empty.
     */
    private void updateLocalityViews(Locality l) {
        mCity.setText(l.city);
        mCountry.setText(l.country);
        mWoeid.setText(String.valueOf(l.id));
        mState.setText("");
    }

    public void onDetectLocality() {
        try {

            // The application object supplies the last known location; a null location means there
            // is nothing to geocode, so only the toast is shown.
            NBApplication nba = (NBApplication) getContext().getApplicationContext();
            Location l = nba.getLocation();
            if (l != null) {
                Single.fromCallable(() -> {
                    Geocoder g = new Geocoder(nba, Locale.getDefault());
                    // At most one address is requested, and its own coordinates, not the raw fix,
                    // are sent to NetUtils. No address gives an empty list, which
                    // handleSearchResult reports as nothing found.
                    List<Address> fromLocation = g.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                    List<Locality> result;
                    if (fromLocation != null && !fromLocation.isEmpty()) {
                        Address address = fromLocation.get(0);
                        double latitude = address.getLatitude();
                        double longitude = address.getLongitude();
                        result = NetUtils.getLocalityBlocking(latitude, longitude);
                    } else {
                        result = Collections.emptyList();
                    }
                    return result;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleSearchResult, e -> {
                            showToast(nba.getString(R.string.unable_to_get_location));
                        });
            } else {
                showToast(nba.getString(R.string.unable_to_get_location));
            }
        } catch (Throwable e) {
            showToast(e.getMessage());
        }
    }

    private void showToast(final String msg) {
        // On the main looper the toast is shown directly; from any other thread it is posted to
        // the bound content view.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        } else {
            mContentView.post(() -> {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            });
        }
    }
}
