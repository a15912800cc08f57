package com.jalvibex.library.contracts.appearance;

/**
 * Name keys for Appearance, used by the Report UI. Each value is "Report::" followed by the
 * constant's own name. Keep that pattern when adding keys, because an Appearance stores the string
 * values and not the field names. Renaming a value breaks any stored or external setting that uses
 * the old string, even when the field name stays the same.
 */
public interface ReportAppearance {
    /**
     * Actionbar color in the Report UI.
     */
    String ActionBarColor                      = "Report::ActionBarColor";

    /**
     * Edit text background color in the Report UI.
     */
    String EditTextBackgroundColor             = "Report::EditTextBackgroundColor";

    /**
     * Version color in the Report UI.
     */
    String VersionColor                        = "Report::VersionColor";

    /**
     * Title and text color in the Report UI.
     */
    String TextColor                           = "Report::TextColor";

    /**
     * Hint color in the Report UI.
     */
    String HintColor                           = "Report::HintColor";

    /**
     * Action bar text color in the Report UI.
     */
    String ActionBarTextColor                  = "Report::ActionBarTextColor";

    /**
     * Button background clicked color in the Report UI.
     */
    String ActionBarButtonBackgroundClickedColor  = "Report::ActionBarButtonBackgroundClickedColor";

    /**
     * Background color in the Report UI.
     */
    String BackgroundColor                     = "Report::BackgroundColor";

    /**
     * Severity label color in the Report UI.
     */
    String SeverityLabelActiveColor            = "Report::SeverityLabelActiveColor";


    /**
     * Summary placeholder in the Report UI.
     */
    String SummaryPlaceholder                  = "Report::SummaryPlaceholder";


    /**
     * Description placeholder in the Report UI.
     */
    String DescriptionPlaceholder              = "Report::DescriptionPlaceholder";


    /**
     * Labels placeholder in the Report UI.
     */
    String LabelsPlaceholder                   = "Report::LabelsPlaceholder";


    /**
     * Email placeholder in the Report UI.
     */
    String EmailPlaceholder                    = "Report::EmailPlaceholder";
}
