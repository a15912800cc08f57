package com.jalvibex.library.send;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.IssueSeverity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editable fields of an issue report. Constructors without a severity argument read JalvibexCore's
 * issue settings for the default, so JalvibexCore is queried on construction.
 */
public class ReportFields {

    private String mSummary;
    private String mDescription;
    private ArrayList<String> mLabels;
    private IssueSeverity mSeverity;

    public ReportFields() {
        mSummary = "";
        mDescription = "";
        // The default label list holds one empty string, not zero labels.
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
    }

    public ReportFields(@NonNull String summary) {
        mSummary = summary;
        mDescription = "";
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
    }

    public ReportFields(@NonNull String summary, @NonNull String description) {
        mSummary = summary;
        mDescription = description;
        mLabels = new ArrayList<>(Arrays.asList(""));
        mSeverity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
    }

    public ReportFields(@NonNull String summary, @NonNull String description, @NonNull ArrayList<String> labels) {
        mSummary = summary;
        mDescription = description;
        // The caller's list is stored as is, not copied; later changes to it show up here.
        mLabels = labels;
        mSeverity = JalvibexCore.getInstance().getSettings().getDefaultSeverity();
    }

    public ReportFields(@NonNull String summary, @NonNull String description, @NonNull ArrayList<String> labels, IssueSeverity severity) {
        mSummary = summary;
        mDescription = description;
        mLabels = labels;
        // No default is applied here; a null severity is stored as given.
        mSeverity = severity;
    }

    /**
     * Returns issue summary.
     *
     * @return Issue summary.
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * Sets issue summary. For example 'App is crashing when user leaves the screen'.
     *
     * @param summary New summary value.
     */
    public void setSummary(String summary) {
        mSummary = summary;
    }

    /**
     * Returns issue description.
     *
     * @return Issue description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets issue description.
     *
     * @param description New issue description.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns labels that describe issue object.
     *
     * @return Issue labels.
     */
    public ArrayList<String> getLabels() {
        // Returns the stored list itself, so the caller's edits change these fields.
        return mLabels;
    }

    /**
     * Sets labels that describe issue object.
     *
     * @param labels Issue labels.
     */
    public void setLabels(ArrayList<String> labels) {
        mLabels = labels;
    }

    public IssueSeverity getSeverity() {
        return mSeverity;
    }

    public void setSeverity(IssueSeverity severity) {
        mSeverity = severity;
    }
}
