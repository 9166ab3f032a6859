/*
 * Holds paired string constants for file types: a bare extension with no leading dot, and a
 * display description made by appending that extension in parentheses to a label. Every extension
 * in the class is distinct. Each description is a compile-time constant expression, so Java copies
 * its value into any class that reads it at compile time, and changing a value means recompiling
 * those classes as well.
 */
package org.peltara.io;

/**
 * Centralized repository for file extensions and official descriptions.
 */
public class PeltaraFileExtensions {
    /**
     * Each pair follows the same rule: description equals label + " (" + extension + ")", so this
     * one yields "Text file (txt)". Because each description reads its extension field rather than
     * repeating the letters, editing only the extension keeps the pair consistent.
     */
    public static final String TEXT_FILE_EXTENSION = "txt";
    public static final String TEXT_FILE_DESCRIPTION = "Text file (" +
                                                       TEXT_FILE_EXTENSION + ")";

    /**
     * The label and the opening parenthesis are split across two literals here, but the joined
     * result follows the same pattern: "Comma Seperated Values (csv)".
     */
    public static final String CSV_FILE_EXTENSION = "csv";
    public static final String CSV_FILE_DESCRIPTION = "Comma Seperated Values" +
                                                      " (" + CSV_FILE_EXTENSION + ")";
    /**
     * Yields "Ping Image File (png)". Every extension in this class is lowercase, so a
     * case-sensitive match against a file name ending in "PNG" would not find it.
     */
    public static final String PNG_FILE_EXTENSION = "png";
    public static final String PNG_FILE_DESCRIPTION = "Ping Image File" +
                                                      " (" + PNG_FILE_EXTENSION + ")";
    public static final String BOXPLOT_FILE_EXTENSION = "box";
    public static final String BOXPLOT_FILE_DESCRIPTION = "Boxplot data (" +
                                                          BOXPLOT_FILE_EXTENSION + ")";

    public static final String BARGRAPH_FILE_EXTENSION = "bar";
    public static final String BARGRAPH_FILE_DESCRIPTION = "Bargraph data (" +
                                                           BARGRAPH_FILE_EXTENSION + ")";

    public static final String CONICS_FILE_EXTENSION = "con";
    public static final String CONICS_FILE_DESCRIPTION = "Conics data (" +
                                                         CONICS_FILE_EXTENSION + ")";

    /**
     * The five game types share the label suffix "Four Game" and differ only in subject and
     * extension (fgm, egm, agm, alg, ogm); this one gives "Fraction Four Game (fgm)".
     */
    public static final String FGAME_FILE_EXTENSION = "fgm";
    public static final String FGAME_FILE_DESCRIPTION = "Fraction Four Game" +
                                                        " (" + FGAME_FILE_EXTENSION + ")";
    public static final String EGAME_FILE_EXTENSION = "egm";
    public static final String EGAME_FILE_DESCRIPTION = "Estimation Four Game" +
                                                        " (" + EGAME_FILE_EXTENSION + ")";
    public static final String AGAME_FILE_EXTENSION = "agm";
    public static final String AGAME_FILE_DESCRIPTION = "Arithmetic Four Game" +
                                                        " (" + AGAME_FILE_EXTENSION + ")";
    public static final String ALGAME_FILE_EXTENSION = "alg";
    public static final String ALGAME_FILE_DESCRIPTION = "Algebra Four Game" +
                                                         " (" + ALGAME_FILE_EXTENSION + ")";
    public static final String OGAME_FILE_EXTENSION = "ogm";
    public static final String OGAME_FILE_DESCRIPTION = "Operation Four Game" +
                                                        " (" + OGAME_FILE_EXTENSION + ")";

    /**
     * The five quiz types cover the same subjects as the game group, with extensions fqz, eqz,
     * aqz, alq and oqz; this one gives "Fraction Quiz (fqz)".
     */
    public static final String FQUIZ_FILE_EXTENSION = "fqz";
    public static final String FQUIZ_FILE_DESCRIPTION = "Fraction Quiz" +
                                                        " (" + FQUIZ_FILE_EXTENSION + ")";
    public static final String EQUIZ_FILE_EXTENSION = "eqz";
    public static final String EQUIZ_FILE_DESCRIPTION = "Estimation Quiz" +
                                                        " (" + EQUIZ_FILE_EXTENSION + ")";
    public static final String AQUIZ_FILE_EXTENSION = "aqz";
    public static final String AQUIZ_FILE_DESCRIPTION = "Arithmetic Quiz" +
                                                        " (" + AQUIZ_FILE_EXTENSION + ")";
    public static final String ALQUIZ_FILE_EXTENSION = "alq";
    public static final String ALQUIZ_FILE_DESCRIPTION = "Algebra Quiz" +
                                                         " (" + ALQUIZ_FILE_EXTENSION + ")";
    public static final String OQUIZ_FILE_EXTENSION = "oqz";
    public static final String OQUIZ_FILE_DESCRIPTION = "Operation Quiz" +
                                                        " (" + OQUIZ_FILE_EXTENSION + ")";

    public static final String MULTIBARGRAPH_FILE_EXTENSION = "mbg";
    public static final String MULTIBARGRAPH_FILE_DESCRIPTION = "Mulitbargraph data (" +
                                                                MULTIBARGRAPH_FILE_EXTENSION + ")";

    /**
     * Yields "Plopit data (plp)"; like most entries here, the label ends in lowercase "data"
     * before the parenthesis.
     */
    public static final String PLOP_FILE_EXTENSION = "plp";
    public static final String PLOP_FILE_DESCRIPTION = "Plopit data (" +
                                                       PLOP_FILE_EXTENSION + ")";

    public static final String TESSELLATE_FILE_EXTENSION = "tes";
    public static final String TESSELLATE_FILE_DESCRIPTION = "Tessellate data (" +
                                                             TESSELLATE_FILE_EXTENSION + ")";
    public static final String QUADTESS_FILE_EXTENSION = "qdt";
    public static final String QUADTESS_FILE_DESCRIPTION = "Quadtess data (" +
                                                           QUADTESS_FILE_EXTENSION + ")";

    public static final String SCATTERPLOT_FILE_EXTENSION = "stp";
    public static final String SCATTERPLOT_FILE_DESCRIPTION = "Scatterplot data (" +
                                                              SCATTERPLOT_FILE_EXTENSION + ")";
    public static final String SIMPLEPLOT_FILE_EXTENSION = "smp";
    public static final String SIMPLEPLOT_FILE_DESCRIPTION = "Simpleplot data (" +
                                                             SIMPLEPLOT_FILE_EXTENSION + ")";

    public static final String SKETCHER_FILE_EXTENSION = "skr";
    public static final String SKETCHER_FILE_DESCRIPTION = "Sketcher data (" +
                                                           SKETCHER_FILE_EXTENSION + ")";

    /**
     * Ordered Simpleplot uses osp while Simpleplot uses smp, so the two types can be told apart by
     * extension alone even though their labels overlap.
     */
    public static final String ORDERED_SIMPLEPLOT_FILE_EXTENSION = "osp";
    public static final String ORDERED_SIMPLEPLOT_FILE_DESCRIPTION = "Ordered Simpleplot data (" +
                                                                     ORDERED_SIMPLEPLOT_FILE_EXTENSION + ")";

    public static final String TRANSFORM2_FILE_EXTENSION = "tfm";
    public static final String TRANSFORM2_FILE_DESCRIPTION = "Transform2 data (" +
                                                             TRANSFORM2_FILE_EXTENSION + ")";

    public static final String DIFFEQ_FILE_EXTENSION = "dfq";
    public static final String DIFFEQ_FILE_DESCRIPTION = "Diffeq data (" +
                                                         DIFFEQ_FILE_EXTENSION + ")";
    /**
     * Diffeq and Diffeq2 take the unrelated codes dfq and dft rather than a numbered suffix,
     * giving "Diffeq data (dfq)" and "Diffeq2 data (dft)".
     */
    public static final String DIFFEQ2_FILE_EXTENSION = "dft";
    public static final String DIFFEQ2_FILE_DESCRIPTION = "Diffeq2 data (" +
                                                          DIFFEQ2_FILE_EXTENSION + ")";

    public static final String FLYALL_FILE_EXTENSION = "fly";
    public static final String FLYALL_FILE_DESCRIPTION = "Flyall data (" +
                                                         FLYALL_FILE_EXTENSION + ")";

    public static final String FLYDATA_FILE_EXTENSION = "fdt";
    public static final String FLYDATA_FILE_DESCRIPTION = "Flydata (" +
                                                          FLYDATA_FILE_EXTENSION + ")";

    public static final String SLOPESLIDER_FILE_EXTENSION = "ssl";
    public static final String SLOPESLIDER_FILE_DESCRIPTION = "Slopeslider (" +
                                                              SLOPESLIDER_FILE_EXTENSION + ")";

    public static final String GRAPHIT_FILE_EXTENSION = "gpt";
    public static final String GRAPHIT_FILE_DESCRIPTION = "Graphit data (" +
                                                          GRAPHIT_FILE_EXTENSION + ")";

    public static final String INEQUALITY_FILE_EXTENSION = "iqt";
    public static final String INEQUALITY_FILE_DESCRIPTION = "Inequality data (" +
                                                             INEQUALITY_FILE_EXTENSION + ")";

    /**
     * Yields "Normal Distribution Data (nor)", one of the few labels that capitalizes "Data".
     */
    public static final String NORMAL_FILE_EXTENSION = "nor";
    public static final String NORMAL_FILE_DESCRIPTION = "Normal Distribution Data (" +
                                                         NORMAL_FILE_EXTENSION + ")";
    public static final String INTEGRATE_FILE_EXTENSION = "igt";
    public static final String INTEGRATE_FILE_DESCRIPTION = "Integrate data (" +
                                                            INTEGRATE_FILE_EXTENSION + ")";

    public static final String RECURSION_FILE_EXTENSION = "rec";
    public static final String RECURSION_FILE_DESCRIPTION = "Recursion data (" +
                                                            RECURSION_FILE_EXTENSION + ")";

    public static final String REGRESSION_FILE_EXTENSION = "rgn";
    public static final String REGRESSION_FILE_DESCRIPTION = "Regression data (" +
                                                             REGRESSION_FILE_EXTENSION + ")";

    public static final String SEQUENCER_FILE_EXTENSION = "seq";
    public static final String SEQUENCER_FILE_DESCRIPTION = "Sequencer data (" +
                                                            SEQUENCER_FILE_EXTENSION + ")";

    public static final String SHAPEBUILDER_FILE_EXTENSION = "spb";
    public static final String SHAPEBUILDER_FILE_DESCRIPTION = "Shapebuilder data (" +
                                                               SHAPEBUILDER_FILE_EXTENSION + ")";

    /**
     * The constant is named for a pie chart tool, but the description it builds reads "Circle
     * Graph Data (cir)".
     */
    public static final String PIECHARTTOOL_FILE_EXTENSION = "cir";
    public static final String PIECHARTTOOL_FILE_DESCRIPTION = "Circle Graph Data (" +
                                                               PIECHARTTOOL_FILE_EXTENSION + ")";

    /**
     * Flydata uses fdt while FlyData3 uses fd3, and their labels also differ in case: "Flydata
     * (fdt)" against "FlyData3 (fd3)".
     */
    public static final String FLYDATA3_FILE_EXTENSION = "fd3";
    public static final String FLYDATA3_FILE_DESCRIPTION = "FlyData3 (" +
                                                           FLYDATA3_FILE_EXTENSION + ")";

    public static final String POLARCOORDINATES_FILE_EXTENSION = "pco";
    public static final String POLARCOORDINATES_FILE_DESCRIPTION = "Polar Coordinates (" +
                                                                   POLARCOORDINATES_FILE_EXTENSION + ")";

    /**
     * The constant is named for an equation solver and builds "Equation Solver (apr)", even though
     * its extension, apr, does not abbreviate that label.
     */
    public static final String EQUATIONSOLVER_FILE_EXTENSION = "apr";
    public static final String EQUATIONSOLVER_FILE_DESCRIPTION = "Equation Solver (" +
                                                                 EQUATIONSOLVER_FILE_EXTENSION + ")";

    /**
     * The two histogram extensions are four and five letters long, unlike the three-letter codes
     * used elsewhere. Since "hist" is a prefix of "hist2", matching must compare whole extensions
     * to keep the two types apart.
     */
    public static final String HISTOGRAM_FILE_EXTENSION = "hist";
    public static final String HISTOGRAM_FILE_DESCRIPTION = "Histogram (" +
                                                            HISTOGRAM_FILE_EXTENSION + ")";

    /**
     * No space precedes the parenthesis in this label, so the joined value is "Histogram
     * 2(hist2)".
     */
    public static final String HISTOGRAM2_FILE_EXTENSION = "hist2";
    public static final String HISTOGRAM2_FILE_DESCRIPTION = "Histogram 2(" +
                                                             HISTOGRAM2_FILE_EXTENSION + ")";
}
