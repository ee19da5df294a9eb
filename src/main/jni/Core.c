/* 信号核心 Core: OxCore 的 native 方法. 一份全局状态, 采样率固定 50 Hz. */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FS 50		/* 采样率 */
#define KEEP 1500	/* 每个缓冲区保留最新 30 s */
#define WINDOW 250	/* 心率、血氧、灌注指数用最新 5 s */
#define MIN_PEAK_GAP 12

typedef struct {
	double v[KEEP];
	int start, len;	/* 下标 0 为最旧, len - 1 为最新 */
} Buffer;

/* IR 与红光相邻, 红光 = IR + 1 */
enum { ORIGINAL_IR, ORIGINAL_RED, FIRST_IR, FIRST_RED, SECOND_IR, SECOND_RED, DC_IR, DC_RED, AC_IR, AC_RED, BUFFERS };

static Buffer buffers[BUFFERS];
static double coefficient[3] = { 0, -25, 110 };
static double r, spo2, heart_rate, pi_ir;
static int breathe_rate;

static double at(const Buffer *b, int index)
{
	return index < 0 || index >= b->len ? 0 : b->v[(b->start + index) % KEEP];
}

static void push(Buffer *b, double x)
{
	if (b->len < KEEP) {
		b->v[(b->start + b->len++) % KEEP] = x;
	} else {
		b->v[b->start] = x;
		b->start = (b->start + 1) % KEEP;
	}
}

/* 最新 n 个值的均值, 不足 n 个时取全部 */
static double mean(const Buffer *b, int n)
{
	double sum = 0;
	int i;
	if (n > b->len)
		n = b->len;
	for (i = b->len - n; i < b->len; i++)
		sum += at(b, i);
	return n > 0 ? sum / n : 0;
}

/* 最新 n 个值的最大值减最小值 */
static double ptp(const Buffer *b, int n)
{
	double max = at(b, b->len - 1), min = max;
	int i;
	for (i = n > b->len ? 0 : b->len - n; i < b->len; i++) {
		max = fmax(max, at(b, i));
		min = fmin(min, at(b, i));
	}
	return max - min;
}

/* 每分钟次数 */
static double rate(int count, int first, int last)
{
	return count < 2 ? 0 : 60.0 * FS * (count - 1) / (last - first);
}

static void reset(void)
{
	memset(buffers, 0, sizeof buffers);
	r = spo2 = heart_rate = pi_ir = 0;
	breathe_rate = 0;
}

static void update_vitals(void)
{
	const Buffer *ac = &buffers[AC_IR], *dc = &buffers[DC_IR];
	double max = at(ac, ac->len - 1), level, h, ir;
	int i, count = 0, first = 0, last = 0, below = 0;

	for (i = ac->len > WINDOW ? ac->len - WINDOW : 0; i < ac->len; i++)
		max = fmax(max, at(ac, i));
	for (i = ac->len > WINDOW ? ac->len - WINDOW + 1 : 1; i < ac->len - 1; i++) {
		double x = at(ac, i);
		if (x > at(ac, i - 1) && x >= at(ac, i + 1) && x > max / 2 && (count == 0 || i - last >= MIN_PEAK_GAP)) {
			if (count++ == 0)
				first = i;
			last = i;
		}
	}
	heart_rate = rate(count, first, last);

	r = spo2 = pi_ir = 0;
	if (heart_rate > 0) {
		ir = ptp(ac, WINDOW) / mean(dc, WINDOW);
		r = ptp(&buffers[AC_RED], WINDOW) / mean(&buffers[DC_RED], WINDOW) / ir;
		spo2 = (coefficient[0] * r + coefficient[1]) * r + coefficient[2];
		spo2 = spo2 > 100 ? 100 : spo2 > 0 ? spo2 : 0;
		pi_ir = ir * 100;
	}

	/* 呼吸: dc IR 上穿其均值, 回差为幅度的十分之一 */
	level = mean(dc, dc->len);
	h = ptp(dc, dc->len) / 10;
	count = 0;
	for (i = 0; i < dc->len; i++) {
		double x = at(dc, i);
		if (x < level - h) {
			below = 1;
		} else if (below && x > level + h) {
			below = 0;
			if (count++ == 0)
				first = i;
			last = i;
		}
	}
	breathe_rate = (int) lround(rate(count, first, last));
}

static void put_data(double ir, double red)
{
	int c;
	if (ir < 100) {	/* 未插入手指 */
		reset();
		return;
	}
	push(&buffers[ORIGINAL_IR], ir);
	push(&buffers[ORIGINAL_RED], red);
	for (c = 0; c < 2; c++) {
		Buffer *second = &buffers[SECOND_IR + c];
		push(&buffers[FIRST_IR + c], mean(&buffers[ORIGINAL_IR + c], 5));
		push(second, mean(&buffers[FIRST_IR + c], 5));
		if (second->len >= FS) {	/* 居中: ac 取 50 个中间的值减去其均值 */
			double m = mean(second, FS);
			push(&buffers[DC_IR + c], m);
			push(&buffers[AC_IR + c], at(second, second->len - FS / 2) - m);
		}
	}
	update_vitals();
}

static int state(void)
{
	int len = buffers[ORIGINAL_IR].len;
	if (len == 0)
		return 1;	/* STATE_FINGER_NOT_INSERT */
	if (len < WINDOW || heart_rate < 30 || heart_rate > 250)
		return 2;	/* STATE_WAVE_UNSTABLE */
	return 0;	/* STATE_TEST_NORMAL */
}

/* 把最新 len2 个值按从旧到新拷进 data */
static jboolean get_data(JNIEnv *env, const Buffer *b, jdoubleArray data, jint len1, jint len2)
{
	double out[KEEP];
	int i;
	if (len2 < 1 || len2 > len1 || len1 > (*env)->GetArrayLength(env, data) || len2 > b->len)
		return JNI_FALSE;
	for (i = 0; i < len2; i++)
		out[i] = at(b, b->len - len2 + i);
	(*env)->SetDoubleArrayRegion(env, data, 0, len2, out);
	return JNI_TRUE;
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_dorsaza_eox_core_OxCore_native_1##name
#define BUFFER(name, id) \
	JNI(jboolean, get_1##name##_1data)(JNIEnv *env, jobject self, jdoubleArray data, jint len1, jint len2) \
	{ return get_data(env, &buffers[id], data, len1, len2); } \
	JNI(jdouble, get_1##name##_1at)(JNIEnv *env, jobject self, jint index) { return at(&buffers[id], index); } \
	JNI(jint, get_1##name##_1len)(JNIEnv *env, jobject self) { return buffers[id].len; }

BUFFER(original_1ir, ORIGINAL_IR)
BUFFER(original_1red, ORIGINAL_RED)
BUFFER(first_1ir, FIRST_IR)
BUFFER(first_1red, FIRST_RED)
BUFFER(second_1ir, SECOND_IR)
BUFFER(second_1red, SECOND_RED)
BUFFER(dc_1ir, DC_IR)
BUFFER(dc_1red, DC_RED)
BUFFER(ac_1ir, AC_IR)
BUFFER(ac_1red, AC_RED)

JNI(void, put_1data)(JNIEnv *env, jobject self, jdouble ir, jdouble red) { put_data(ir, red); }
JNI(void, reset)(JNIEnv *env, jobject self) { reset(); }
JNI(jdouble, get_1r)(JNIEnv *env, jobject self) { return r; }
JNI(jdouble, get_1spo2)(JNIEnv *env, jobject self) { return spo2; }
JNI(jdouble, get_1heart_1rate)(JNIEnv *env, jobject self) { return heart_rate; }
JNI(jdouble, get_1pi_1ir)(JNIEnv *env, jobject self) { return pi_ir; }
JNI(jint, get_1breathe_1rate)(JNIEnv *env, jobject self) { return breathe_rate; }
JNI(jint, get_1state)(JNIEnv *env, jobject self) { return state(); }

JNI(void, set_1coefficient)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c)
{
	coefficient[0] = a;
	coefficient[1] = b;
	coefficient[2] = c;
}
JNI(jdouble, get_1coefficient_1a)(JNIEnv *env, jobject self) { return coefficient[0]; }
JNI(jdouble, get_1coefficient_1b)(JNIEnv *env, jobject self) { return coefficient[1]; }
JNI(jdouble, get_1coefficient_1c)(JNIEnv *env, jobject self) { return coefficient[2]; }
