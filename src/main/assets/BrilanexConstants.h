/* BrilanexConstants.h - detection engine constants (defaults of the SDK settings). */
#ifndef BRILANEX_CONSTANTS_H
#define BRILANEX_CONSTANTS_H

/* setDetectParams: 12 floats, 4 per channel in the order R, G, B:
   dark threshold, bright threshold, min range, max range. */
#define BRILANEX_DETECT_PARAMS_COUNT      12
#define BRILANEX_DARK_THRESHOLD           0.05f  /* Dark_Thresholds_*, 0..1 */
#define BRILANEX_BRIGHT_THRESHOLD         1.4f   /* Bright_Thresholds_*, 0..10 */
#define BRILANEX_MIN_RANGE                0.5f   /* Color_Optimization_Min_Range_* */
#define BRILANEX_MAX_RANGE                0.5f   /* Color_Optimization_Max_Range_* */
#define BRILANEX_PROB_SIZE                4      /* Prob_Size, 1..50 */

/* Requested frame: percent of the screen, or an explicit size when the percent is 0. */
#define BRILANEX_REQ_FRAME_PERCENT        50
#define BRILANEX_REQ_WIDTH                540
#define BRILANEX_REQ_HEIGHT               960

/* analyzeBuffer result: 33 ints (4 CVPs x 8 values + detection flag). */
#define BRILANEX_RESULT_SIZE              33
#define BRILANEX_RESULT_FLAG_INDEX        32
#define BRILANEX_RESULT_DETECTED          4
#define BRILANEX_MARKER_CELLS             9   /* 3 x 3 cells */
#define BRILANEX_CELL_CLASSES             6   /* cell class = red + 2*green + 4*blue, 1..6 */
#define BRILANEX_CELL_SCALE               32  /* cell class is stored times 32 */

#endif /* BRILANEX_CONSTANTS_H */
