/*
 * Stand-in for the colour pen library: the natives of
 * com.gardanex.inputmethod.calla.HWColorPaint.
 * Rule: the settings are read from the object's fields (mStyle, mWidth,
 * mColorIndex, mChangeRate). Colour indices 0..14 are single colours,
 * 100..112 gradients cycling through key colours as the stroke progresses
 * (phase = distance * rate / 10, one key step per 256 units); others black.
 * getPoints gives the colour and a shape: a box (styles 1, 2), a slanted
 * nib quadrilateral (style 3) or nothing (style 0).
 */
#include <jni.h>

#define STEP 256

/* Stroke progress, shared by all paint objects: one stroke is drawn at a time. */
static long long g_base;	/* length of the finished segments */
static long long g_seg;		/* length of the current segment */
static int g_x1, g_y1;		/* current segment start */

static const unsigned singles[15] = {
	0xFF000000, 0xFFE00000, 0xFF00A000, 0xFF0000E0, 0xFFE0C000,
	0xFFFF8000, 0xFF8000C0, 0xFFFF60A0, 0xFF804000, 0xFF00B0D0,
	0xFFD000D0, 0xFF808080, 0xFF000080, 0xFF006000, 0xFF800000,
};

struct gradient {
	int n;
	unsigned keys[6];
};

static const struct gradient gradients[13] = {
	{ 6, { 0xFF0000, 0xFF8000, 0xFFFF00, 0x00C000, 0x0000FF, 0x8000FF } },	/* rainbow */
	{ 4, { 0xFF4000, 0xFF8000, 0xFFC040, 0xC04080 } },	/* sunset */
	{ 4, { 0x000080, 0x0060C0, 0x00A0C0, 0x40C0A0 } },	/* ocean */
	{ 4, { 0x004000, 0x208020, 0x60A040, 0x806020 } },	/* forest */
	{ 4, { 0xC00000, 0xFF4000, 0xFF8000, 0xFFC000 } },	/* fire */
	{ 3, { 0xA0E0FF, 0x60A0E0, 0xE0F0FF } },		/* ice */
	{ 3, { 0x80E040, 0xFFB0D0, 0xFFFF80 } },		/* spring */
	{ 4, { 0xC04000, 0xE08000, 0xA06020, 0x802000 } },	/* autumn */
	{ 4, { 0xFF60A0, 0x80E0FF, 0xFFE060, 0xC080FF } },	/* candy */
	{ 3, { 0x400060, 0x8000A0, 0xA040C0 } },		/* grape */
	{ 3, { 0x4080FF, 0x80C0FF, 0xFFFFFF } },		/* sky */
	{ 4, { 0x604020, 0xA07040, 0x808040, 0x405020 } },	/* earth */
	{ 4, { 0xFF00FF, 0x00FFFF, 0x80FF00, 0xFFFF00 } },	/* neon */
};

static void reset(void)
{
	g_base = 0;
	g_seg = 0;
	g_x1 = 0;
	g_y1 = 0;
}

static int iabs(int v)
{
	return v < 0 ? -v : v;
}

static long long cheb(int dx, int dy)
{
	return iabs(dx) > iabs(dy) ? iabs(dx) : iabs(dy);
}

/* Reads an int field of the pen object; def if it is missing. */
static jint field(JNIEnv *env, jobject obj, const char *name, jint def)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
	if (!id) {
		(*env)->ExceptionClear(env);
		return def;
	}
	return (*env)->GetIntField(env, obj, id);
}

/* Linear mix of two RGB colours, f in 0..STEP-1. */
static unsigned mix(unsigned a, unsigned b, unsigned f)
{
	unsigned r = 0xFF000000;
	for (int sh = 0; sh <= 16; sh += 8) {
		unsigned ca = a >> sh & 0xFF, cb = b >> sh & 0xFF;
		r |= ((ca * (STEP - f) + cb * f) / STEP) << sh;
	}
	return r;
}

/* Colour of index at stroke distance d with the given change rate. */
static jint color_at(int index, long long d, int rate)
{
	const struct gradient *g;
	long long cycle, phase;
	if (index >= 0 && index < 15)
		return (jint)singles[index];
	if (index < 100 || index > 112)
		return (jint)singles[0];
	g = &gradients[index - 100];
	cycle = (long long)g->n * STEP;
	phase = (d * rate / 10) % cycle;
	if (phase < 0)
		phase += cycle;
	return (jint)mix(g->keys[phase / STEP],
		g->keys[(phase / STEP + 1) % g->n], (unsigned)(phase % STEP));
}

/* Fills p with the shape for style at (x, y); returns the ints used. */
static int shape(int *p, int style, int width, int x, int y)
{
	int h = width / 2 + 1, t = 1 + width / 4;
	if (style == 1 || style == 2) {
		p[1] = 2;
		p[2] = x - h, p[3] = y - h, p[4] = x + h, p[5] = y + h;
		return 6;
	}
	if (style == 3) {	/* nib slanted from lower left to upper right */
		p[1] = 4;
		p[2] = x - h, p[3] = y + h;
		p[4] = x + h, p[5] = y - h;
		p[6] = x + h + t, p[7] = y - h;
		p[8] = x - h + t, p[9] = y + h;
		return 10;
	}
	p[1] = 0;
	return 2;
}

JNIEXPORT void JNICALL
Java_com_gardanex_inputmethod_calla_HWColorPaint_initializePen(JNIEnv *env,
	jobject thiz, jint style, jint color, jint width, jint rate)
{
	(void)env, (void)thiz, (void)style, (void)color, (void)width, (void)rate;
	reset();
}

JNIEXPORT void JNICALL
Java_com_gardanex_inputmethod_calla_HWColorPaint_preparePen(JNIEnv *env,
	jobject thiz)
{
	(void)env, (void)thiz;
	reset();
}

JNIEXPORT void JNICALL
Java_com_gardanex_inputmethod_calla_HWColorPaint_prepareLine(JNIEnv *env,
	jobject thiz, jint x1, jint y1, jint x2, jint y2)
{
	(void)env, (void)thiz;
	g_base += g_seg;
	g_seg = cheb(x2 - x1, y2 - y1);
	g_x1 = x1;
	g_y1 = y1;
}

JNIEXPORT void JNICALL
Java_com_gardanex_inputmethod_calla_HWColorPaint_getPoints(JNIEnv *env,
	jobject thiz, jint x, jint y, jintArray arr)
{
	int p[10];
	int n;
	jsize len;
	long long d = g_base + cheb(x - g_x1, y - g_y1);
	if (!arr)
		return;
	p[0] = color_at(field(env, thiz, "mColorIndex", 0), d,
		field(env, thiz, "mChangeRate", 30));
	n = shape(p, field(env, thiz, "mStyle", 0),
		field(env, thiz, "mWidth", 1), x, y);
	len = (*env)->GetArrayLength(env, arr);
	(*env)->SetIntArrayRegion(env, arr, 0, n < len ? n : len, p);
}

JNIEXPORT jint JNICALL
Java_com_gardanex_inputmethod_calla_HWColorPaint_getPenColor(JNIEnv *env,
	jobject thiz)
{
	return color_at(field(env, thiz, "mColorIndex", 0), 0, 30);
}
