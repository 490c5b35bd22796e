/*
 * Lets the driver pick a destination zone, either by typing its id on a number pad, by tapping a
 * zone in a filtered list, or through a places search. The chosen zone id, along with any
 * "userdata" extra from the launching intent, is returned as the activity result. Typed text
 * drives both the list filter and whether OK is enabled, and it survives recreation through the
 * saved state.
 */
package com.cyridor.dispatch.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import app.geofence.ZoneRegion;

import java.util.ArrayList;

import analytics.NumberPad;

public class DestinationSelectActivity extends DriverAppActivity {
    private DriverApp app;
    /**
     * List entry whose label is "id, name". The "no zone" entry has id 0 and a null zone, which
     * both getView and the item click handler check for.
     */
    private static class ZoneItem {
        private ZoneRegion zone = null;
        private String label;

        public ZoneItem(final int id, final String label) {
            this.label = Integer.toString(id) + ", " + label;
        }

        public ZoneItem(final ZoneRegion zone) {
            this.zone = zone;
            label = Integer.toString(zone.id) + ", " + zone.name;
        }

        public ZoneRegion getZone() {
            return zone;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    ArrayAdapter<ZoneItem> zoneAdapter;
    ListView zoneList;
    Button okButton;
    NumberPad numberPad = new NumberPad();
    ArrayList<ZoneRegion> zones = new ArrayList<>();

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterZones(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
    Toast toast = null;

    /**
     * Passes the caller's "userdata" extra through to the result unchanged. When there is none,
     * nothing is added.
     */
    private void copyUserData(final Intent data) {
        final Intent intent = getIntent();
        final String userData = intent.getStringExtra("userdata");
        if (userData != null) {
            data.putExtra("userdata", userData);
        }
    }

    private void filterZones(CharSequence typed) {
        // The ArrayAdapter filter compares the typed text with the start of each label, which
        // begins with the zone id, so typing 1 keeps "1, ..." and "12, ..." entries.
        zoneAdapter.getFilter().filter(typed);

        // OK is only allowed for "no zone" (0) or a known zone id
        int zoneid = parseZoneId(typed.toString());
        ZoneRegion zone = app.getZoneCheckInManager().getZoneById(zoneid);
        okButton.setEnabled((zoneid == 0) || (zone != null));
    }

    private int parseZoneId(String string) {
        // Empty or non-numeric text stays -1, so it never counts as the "no zone" id 0.
        int zoneid = -1;

        try {
            zoneid = Integer.parseInt(string);
        } catch (NumberFormatException nfe) {
        }

        return zoneid;
    }

    /**
     * Fills the shared zones list in sorted order and puts "No Zone" at index 0, so three zones
     * give four items, with zones at indices 1 to 3.
     */
    private ZoneItem[] buildZoneItems() {
    	app.getZoneCheckInManager().collectZonesSorted(zones);
        ZoneItem items[] = new ZoneItem[zones.size() + 1];
        items[0] = new ZoneItem(0, app.getResources().getString(R.string.No_Zone));
        for (int i = 0; i < zones.size(); i++) {
            items[1 + i] = new ZoneItem(zones.get(i));
        }
        return items;
    }

    private void returnZone(int zoneid) {
        Intent data = new Intent();
        data.putExtra("zoneid", zoneid);
        copyUserData(data);
        // Limits the result intent to this app's package.
        data.setPackage(app.getPackageName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the places search started from the list header. Its result data is passed
        // on as this activity's result, with userdata added.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            copyUserData(data);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_destination_select);
        setTitle(getResources().getString(R.string.destination));

        app = (DriverApp) getApplicationContext();

        numberPad.attach(findViewById(R.id.act_destselect_numberpad), true);
        numberPad.addTextWatcher(textWatcher);

        zoneAdapter = new ArrayAdapter<ZoneItem>(this, R.layout.activity_zone_select_item,
                buildZoneItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTextColor(Color.parseColor("#FFFFFF"));
                final float scale = getResources().getDisplayMetrics().density;

                int pad_8 = (int) (8 * scale + 0.5f); // invert pixel maths
                int pad_16 = (int) (16 * scale + 0.5f);
                // Zones with parentId 0, and the "no zone" entry, are indented 8dp, while child
                // zones get 16dp. At density 2.0 that is 16px against 32px.
                v.setPadding((zoneAdapter.getItem(position).getZone() == null)
                                || (zoneAdapter.getItem(position).getZone().parentId == 0) ? pad_8
                                : pad_16,
                        pad_8,
                        pad_8,
                        pad_8);

                return v;
            }
        };

        zoneList = (ListView) findViewById(R.id.act_destselect_lv);

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
                R.layout.destination_select_list_header, zoneList, false);

        zoneList.addHeaderView(header);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent placesSearch = new Intent(DestinationSelectActivity.this,
                        DriverApp.resolveClass(PlacesSearchActivity.class));
                startActivityForResult(placesSearch, 1);
            }
        });

        zoneList.setAdapter(zoneAdapter);
        zoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // Position 0 in the list is the header, so adapter items start at position 1.
                ZoneRegion zone = zoneAdapter.getItem(position - 1).getZone();
                returnZone(zone != null ? zone.id : 0);
            }
        });

        okButton = (Button) findViewById(R.id.act_destselect_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is enabled only when filterZones has accepted the same text, so the id
                // returned is 0 or one it found a zone for.
                int zoneid = parseZoneId(numberPad.getText());
                returnZone(zoneid);
            }
        });
        findViewById(R.id.act_destselect_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState != null) {
            // Restores typed text saved in onSaveInstanceState. The text watcher is already
            // attached, so the list is filtered again.
            numberPad.setText(savedInstanceState.getCharSequence("numbertext").toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        numberPad.removeTextWatcher(textWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filters again on resume so the list and the OK button match the current text, including
        // restored text.
        filterZones(numberPad.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putCharSequence("numbertext", numberPad.getText());
    }

}
