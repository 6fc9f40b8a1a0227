/*
 * Stand-in for the recognition engine library: initSCRange, recognizeSC and
 * predictionSC of com.gardanex.inputmethod.calla.data.CallaLibrary.
 * Rule: one straight, long stroke is a gesture (8 directions -> key codes,
 * result 1). Anything else gives candidates picked from small per-range
 * tables by stroke count and the shape of the first stroke (result >= 2).
 * Prediction returns the continuations of a built-in word list.
 */
#include <jni.h>
#include <string.h>
#include <uchar.h>

#define OUT_BYTES 22
#define MAX_CANDS 10

/* Engine settings from initSCRange. */
static int g_class = 1;
static jlong g_range;
static int g_has_frame;
static int g_frame_w;

/* One candidate table: range bits, script flag, buckets by stroke count. */
struct table {
	jlong bits;
	int script;
	const char16_t *buckets[7];
};

static const struct table tables[] = {
	{ 0x0001, 0, { u"0123679", u"45789", u"458", u"4817" } },
	{ 0x0002, 0, { u"CLOSUVWZ", u"DGJPTXKQ", u"ABFHIKNY", u"EMW" } },
	{ 0x0004, 0, { u"aceglnosuv", u"bdfijpqtxy", u"fktz", u"kwmx" } },
	{ 0x0008, 0, { u".,'-/()", u"!?:;=\"", u"+*%&", u"#$@" } },
	{ 0x5000, 1, { u"一乙", u"二十人八几了力", u"三大口山小上下个也",
		u"王天不中书长车见", u"电们石头出东", u"我你他年字过" } },
	{ 0x6000, 1, { u"一乙", u"二十人八几了力", u"三大口山小上下個也",
		u"王天不中書長車見", u"電們石頭出東", u"我你他年字過" } },
	{ 0x0010, 1, { u"くしつてのへひそ", u"いこうとにりらろ",
		u"あかけさちすよ", u"おきたなほまぬ", u"ばぱぷぽ" } },
	{ 0x0020, 1, { u"ノフヘレ", u"イカクコスセソトナニ",
		u"アウエオサシチミヤ", u"ホネキヲ", u"ボポペ" } },
	{ 0x0040, 1, { u"그느으", u"가기고구", u"나이시지오우",
		u"다마바사아", u"한라해하국", u"학말입니다" } },
};
#define NTABLES ((int)(sizeof tables / sizeof tables[0]))

static size_t u16len(const char16_t *s)
{
	size_t n = 0;
	while (s[n])
		n++;
	return n;
}

/* Square root by Newton's method (keeps libm out). */
static double root(double v)
{
	double r = v > 1 ? v : 1;
	if (v <= 0)
		return 0;
	for (int i = 0; i < 100; i++) {
		double n = 0.5 * (r + v / r);
		if (n >= r)
			break;
		r = n;
	}
	return r;
}

JNIEXPORT jboolean JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_initSCRange(JNIEnv *env,
	jclass cls, jshort mode, jshort range, jlong lang, jshortArray metri)
{
	(void)cls;
	(void)mode;
	g_class = range;
	g_range = lang;
	g_has_frame = 0;
	g_frame_w = 0;
	if (metri && (*env)->GetArrayLength(env, metri) >= 4) {
		jshort f[4];
		(*env)->GetShortArrayRegion(env, metri, 0, 4, f);
		g_has_frame = 1;
		g_frame_w = f[2];
	}
	return JNI_TRUE;
}

/* Features of the strokes. */
struct feat {
	int n, points;
	int x0, y0, x1, y1;	/* first and last point of the first stroke */
	double path;		/* path length of the first stroke */
};

static void scan(const jshort *a, jsize len, struct feat *f)
{
	int cur = 0;
	memset(f, 0, sizeof *f);
	for (jsize i = 0; i + 1 < len; i += 2) {
		int x = a[i], y = a[i + 1];
		if (y == -1)
			break;
		if (x == -1) {	/* stroke end */
			if (cur > 0)
				f->n++;
			cur = 0;
			continue;
		}
		if (f->n == 0) {
			if (cur == 0) {
				f->x0 = x;
				f->y0 = y;
			} else {
				double dx = x - f->x1, dy = y - f->y1;
				f->path += root(dx * dx + dy * dy);
			}
			f->x1 = x;
			f->y1 = y;
		}
		cur++;
		f->points++;
	}
	if (cur > 0)
		f->n++;
}

/* Gesture code for a single straight long stroke, 0 if none. */
static int gesture(const struct feat *f)
{
	long long dx = f->x1 - f->x0, dy = f->y1 - f->y0;
	long long ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy;
	double dist = root((double)(dx * dx + dy * dy));
	double need = (g_has_frame && g_frame_w > 0) ? g_frame_w / 2.0 : 100;
	if (f->n != 1 || dist < 0.9 * f->path || dist < need)
		return 0;
	if (ay * 1000 <= ax * 414)	/* within 22.5 degrees of horizontal */
		return dx > 0 ? 32 : 8;
	if (ax * 1000 <= ay * 414)	/* within 22.5 degrees of vertical */
		return dy > 0 ? 13 : 9;
	if (dx > 0)
		return dy < 0 ? 27 : 28;
	return dy > 0 ? 29 : 30;
}

/* Shape of the first stroke: 0 horizontal, 1 vertical, 2 down-right, 3 other. */
static int shape(const struct feat *f)
{
	int dx = f->x1 - f->x0, dy = f->y1 - f->y0;
	int ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy;
	if (ax >= 2 * ay)
		return 0;
	if (ay >= 2 * ax)
		return 1;
	return (dx > 0 && dy > 0) ? 2 : 3;
}

/* A table is on when all its bits are set; with none on, all are used. */
static int enabled(const struct table *t)
{
	int any = 0;
	for (int i = 0; i < NTABLES; i++)
		if ((g_range & tables[i].bits) == tables[i].bits)
			any = 1;
	return !any || (g_range & t->bits) == t->bits;
}

/* Bucket for n strokes; n beyond the last bucket uses the last. */
static const char16_t *bucket(const struct table *t, int n)
{
	int last = 0;
	while (last + 1 < 7 && t->buckets[last + 1])
		last++;
	if (n < 1)
		n = 1;
	return t->buckets[n - 1 > last ? last : n - 1];
}

static int has(const char16_t *c, int k, char16_t ch)
{
	for (int i = 0; i < k; i++)
		if (c[i] == ch)
			return 1;
	return 0;
}

/* Adds the characters of b from index s (wrapping) until max are held. */
static int take(const char16_t *b, int s, char16_t *c, int k, int max)
{
	int len = (int)u16len(b);
	for (int i = 0; i < len && k < max; i++) {
		char16_t ch = b[(s + i) % len];
		if (!has(c, k, ch))
			c[k++] = ch;
	}
	return k;
}

/* Goes through the enabled tables in class order for stroke count n. */
static int collect(int n, int s, char16_t *c, int k, int max)
{
	int script_first = g_class != 2;
	for (int pass = 0; pass < 2; pass++) {
		int want = script_first ? pass == 0 : pass == 1;
		for (int i = 0; i < NTABLES && k < max; i++)
			if (tables[i].script == want && enabled(&tables[i]))
				k = take(bucket(&tables[i], n), s, c, k, max);
	}
	return k;
}

static int candidates(const struct feat *f, char16_t *c, int max)
{
	int s = shape(f);
	int k = collect(f->n, s, c, 0, max);
	if (k < 2)
		k = collect(f->n + 1, s, c, k, max);
	if (k < 2)
		k = collect(f->n - 1, s, c, k, max);
	return k;
}

/* Writes FF FE and the units little-endian into out (zero-filled). */
static void put_le(jbyte *out, jsize cap, const char16_t *u, int k)
{
	memset(out, 0, (size_t)cap);
	if (cap < 2)
		return;
	out[0] = (jbyte)0xFF;
	out[1] = (jbyte)0xFE;
	for (int i = 0; i < k && 2 + 2 * i + 1 < cap; i++) {
		out[2 + 2 * i] = (jbyte)(u[i] & 0xFF);
		out[3 + 2 * i] = (jbyte)(u[i] >> 8);
	}
}

static int recognize(const jshort *a, jsize len, char16_t *c)
{
	struct feat f;
	int code;
	scan(a, len, &f);
	if (f.points == 0)
		return 0;
	code = gesture(&f);
	if (code) {
		c[0] = (char16_t)code;	/* byte 2 of the output */
		return 1;
	}
	return candidates(&f, c, MAX_CANDS);
}

JNIEXPORT jint JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_recognizeSC(JNIEnv *env,
	jclass cls, jshortArray mtrx, jbyteArray out)
{
	char16_t c[MAX_CANDS];
	jshort *a;
	jsize len;
	int k;
	(void)cls;
	if (!mtrx)
		return 0;
	len = (*env)->GetArrayLength(env, mtrx);
	a = (*env)->GetShortArrayElements(env, mtrx, NULL);
	if (!a)
		return 0;
	k = recognize(a, len, c);
	(*env)->ReleaseShortArrayElements(env, mtrx, a, JNI_ABORT);
	if (k > 0 && out) {
		jsize cap = (*env)->GetArrayLength(env, out);
		jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
		if (!o)
			return k;
		put_le(o, cap, c, k);
		(*env)->ReleaseByteArrayElements(env, out, o, 0);
	}
	return k;
}

/* Built-in prediction word list. */
static const char16_t *const words[] = {
	u"中国", u"中文", u"中心", u"你好", u"你们", u"我们", u"我们的",
	u"我的", u"我国", u"我家", u"我是", u"我想", u"我要", u"我爱",
	u"我说", u"我在", u"我也", u"我会", u"他们", u"人民", u"人们",
	u"大家", u"大学", u"学生", u"学习", u"电话", u"电脑", u"天气",
	u"工作", u"上海", u"北京", u"时间", u"手写", u"输入法",
	u"中國", u"電話", u"電腦", u"學生", u"學習", u"時間", u"輸入法",
	u"日本", u"日本語", u"東京", u"こんにちは", u"ありがとう",
	u"한국", u"한국어", u"안녕하세요", u"감사합니다",
};
#define NWORDS ((int)(sizeof words / sizeof words[0]))
#define MAX_IN 64

/* Decodes UTF-16 with an optional mark (big-endian without one). */
static int get_units(const jbyte *b, jsize len, char16_t *u, int max)
{
	int be = 1, k = 0;
	jsize i = 0;
	if (len >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
		be = 0;
		i = 2;
	} else if (len >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
		i = 2;
	}
	for (; i + 1 < len && k < max; i += 2) {
		unsigned hi = b[i] & 0xFF, lo = b[i + 1] & 0xFF;
		u[k++] = (char16_t)(be ? hi << 8 | lo : lo << 8 | hi);
	}
	return k;
}

static void put_unit(jbyte *o, jsize pos, char16_t ch)
{
	o[pos] = (jbyte)(ch & 0xFF);
	o[pos + 1] = (jbyte)(ch >> 8);
}

/* Writes continuations of words starting with in; returns the count. */
static int predict(const char16_t *in, int n, jbyte *o, jsize cap)
{
	jsize pos = 2;
	int count = 0;
	memset(o, 0, (size_t)cap);
	if (cap < 2)
		return 0;
	o[0] = (jbyte)0xFF;
	o[1] = (jbyte)0xFE;
	for (int w = 0; w < NWORDS; w++) {
		int len = (int)u16len(words[w]);
		if (len <= n || memcmp(words[w], in, (size_t)n * 2) != 0)
			continue;
		if (pos + 2 * (len - n + 1) > cap)
			break;	/* the next word would not fit */
		for (int i = n; i < len; i++, pos += 2)
			put_unit(o, pos, words[w][i]);
		put_unit(o, pos, u'\n');
		pos += 2;
		count++;
	}
	return count;
}

JNIEXPORT jint JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_predictionSC(JNIEnv *env,
	jclass cls, jbyteArray word_in, jbyteArray out)
{
	char16_t in[MAX_IN];
	jbyte *b, *o;
	jsize len;
	int n, count;
	(void)cls;
	if (!word_in || !out)
		return 0;
	len = (*env)->GetArrayLength(env, word_in);
	b = (*env)->GetByteArrayElements(env, word_in, NULL);
	if (!b)
		return 0;
	n = get_units(b, len, in, MAX_IN);
	(*env)->ReleaseByteArrayElements(env, word_in, b, JNI_ABORT);
	o = (*env)->GetByteArrayElements(env, out, NULL);
	if (!o)
		return 0;
	count = predict(in, n, o, (*env)->GetArrayLength(env, out));
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	return count;
}
