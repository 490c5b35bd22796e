package com.cyridor.dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.List;

import app.geofence.ZoneRegion;
import app.jobs.ZoneCheckInManager;

/**
 * The company's zones ("id, name", sorted); picking one checks the vehicle in there, under the
 * zone's check-in rules (the zone manager decides whether it may check in right away).
 */
public class ZoneSelectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ZoneCheckInManager zones = ((DriverApp) getApplication()).getZoneCheckInManager();
        final List<ZoneRegion> sorted = new ArrayList<>();
        zones.collectZonesSorted(sorted);
        List<String> names = new ArrayList<>();
        for (ZoneRegion zone : sorted) {
            names.add(zone.id + ", " + zone.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            zones.onZoneStateChanged(sorted.get(position).id, 2); // entering the zone
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
