package com.example.blipy.models;

/**
 * Asks for one page of notifications; dates come back in the given offset from UTC.
 */
public class NoteRequest {
    /**
     * Counts items, not pages: the third page of 20 is skip 40 with take 20.
     */
    int skip;
    int take;
    int timezoneOffsetInMinutes;

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setTake(int take) {
        this.take = take;
    }

    public void setTimezoneOffsetInMinutes(int timezoneOffsetInMinutes) {
        this.timezoneOffsetInMinutes = timezoneOffsetInMinutes;
    }
}
