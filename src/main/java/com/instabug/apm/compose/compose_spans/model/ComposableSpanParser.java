/*
 * Turns each row of a database cursor into a ComposeSpansCacheModel, reading columns by name, and
 * collects them in order into a list; parse only delegates to fromCursor.
 */
package com.instabug.apm.compose.compose_spans.model;

import android.database.Cursor;

import androidx.annotation.Nullable;

import com.instabug.library.parse.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * parses ComposableSpan objects from sql db cursor
 */
public final class ComposableSpanParser implements Parser<Cursor, List<ComposeSpansCacheModel>> {

    public List<ComposeSpansCacheModel> fromCursor(@Nullable Cursor input) {
        // Returns null rather than an empty list when there is no cursor or no rows; moveToFirst
        // also positions the cursor for the do-while loop.
        if (input == null || !input.moveToFirst()) return null;
        List<ComposeSpansCacheModel> spansObjects = new ArrayList<>();
        // Indexes are looked up once before the loop; getColumnIndex gives -1 for a missing
        // column.
        int nameIndex = input.getColumnIndex("composable_name");
        int spansJsonIndex = input.getColumnIndex("spans");
        int showAsScreenIndex = input.getColumnIndex("show_as_screen");
        int startTimestampIndex = input.getColumnIndex("start_timestamp_micros");
        int durationIndex = input.getColumnIndex("duration_micros");
        do {
            String name = input.getString(nameIndex);
            String spansJson = input.getString(spansJsonIndex);
            // Only a stored 1 means true; 0 or any other integer gives false.
            boolean showAsScreen = input.getInt(showAsScreenIndex) == 1;
            long startTimestamp = input.getLong(startTimestampIndex);
            long duration = input.getLong(durationIndex);
            ComposeSpansCacheModel cacheModel = new ComposeSpansCacheModel(
                    name,
                    spansJson,
                    showAsScreen,
                    startTimestamp,
                    duration

            );
            spansObjects.add(cacheModel);
        } while (input.moveToNext());


        return spansObjects;
    }

    @Override
    public List<ComposeSpansCacheModel> parse(Cursor input) {
        return fromCursor(input);
    }
}
