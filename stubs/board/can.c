/*
 * Board stand-in: se.galtavia.comm.CAN as one simulated CAN bus in the process. Each open CAN
 * object is a controller on it; controllers hear each other only with the same bit timing, take
 * in what their acceptance mask lets through, and queue it for receive.
 */
#include <pthread.h>
#include <string.h>
#include "board.h"

#define CONTROLLERS 8
#define QUEUE_MAX 256
#define REGISTERS 32

enum { OFF_BUS, ACTIVE, LISTEN_ONLY };

/* Register addresses and bits, as se.galtavia.comm.CAN names them. */
#define REG_MOD 0
#define REG_IER 4
#define MOD_SM 0x10
#define MOD_LOM 0x02
#define MOD_RM 0x01
#define IER_DOIE 0x08
#define IER_EIE 0x04
#define IER_TIE 0x02
#define IER_RIE 0x01

/* The events as CANEventListener gets them. */
#define EV_RECEIVED 0x01
#define EV_TRANSMITTED 0x02
#define EV_ERROR_WARNING 0x04
#define EV_DATA_OVERRUN 0x40

#define ERROR_WARNING_LIMIT 96

struct frame {
	jint id, len;
	jboolean ext, rtr;
	jbyte data[8];
};

struct controller {
	jweak self; /* NULL while the slot is free */
	jint timing[5]; /* prescaler, jump width, sample rate, TSEG1, TSEG2 */
	jint mask11, mask29, arb11, arb29;
	int state, siesta;
	struct frame queue[QUEUE_MAX];
	int head, count;
	jint rx_limit, tx_limit, rx_errors, tx_errors;
	jobject listener;
	unsigned char regs[REGISTERS];
};

static struct controller bus[CONTROLLERS];
static pthread_mutex_t bus_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t bus_frame = PTHREAD_COND_INITIALIZER;

static void can_throw(JNIEnv *env, const char *msg)
{
	board_throw(env, "se/galtavia/comm/CANException", msg);
}

static struct controller *find(JNIEnv *env, jobject self)
{
	int i;
	for (i = 0; i < CONTROLLERS; i++)
		if (bus[i].self != NULL && (*env)->IsSameObject(env, bus[i].self, self))
			return &bus[i];
	return NULL;
}

/* Takes the bus lock and gives self's controller; NULL and a CANException when it is closed. */
static struct controller *lock_controller(JNIEnv *env, jobject self)
{
	struct controller *c;
	pthread_mutex_lock(&bus_lock);
	if ((c = find(env, self)) == NULL)
		can_throw(env, "The controller is closed");
	return c;
}

/* A slot is free when no CAN object holds it, or when its object is gone unclosed. */
static int is_free(JNIEnv *env, struct controller *c)
{
	if (c->self != NULL && !(*env)->IsSameObject(env, c->self, NULL))
		return 0;
	if (c->self != NULL)
		(*env)->DeleteWeakGlobalRef(env, c->self);
	if (c->listener != NULL)
		(*env)->DeleteGlobalRef(env, c->listener);
	memset(c, 0, sizeof(*c));
	return 1;
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_open(JNIEnv *env, jobject self)
{
	struct controller *c = bus;
	pthread_mutex_lock(&bus_lock);
	if (find(env, self) == NULL) {
		while (c < bus + CONTROLLERS && !is_free(env, c))
			c++;
		if (c == bus + CONTROLLERS) {
			can_throw(env, "No CAN controller is free");
		} else {
			c->self = (*env)->NewWeakGlobalRef(env, self);
			c->rx_limit = c->tx_limit = 64;
		}
	}
	pthread_mutex_unlock(&bus_lock);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_close(JNIEnv *env, jobject self)
{
	struct controller *c = lock_controller(env, self);
	if (c != NULL) {
		(*env)->DeleteWeakGlobalRef(env, c->self);
		if (c->listener != NULL)
			(*env)->DeleteGlobalRef(env, c->listener);
		c->self = NULL;
		c->listener = NULL;
		pthread_cond_broadcast(&bus_frame);
	}
	pthread_mutex_unlock(&bus_lock);
}

#define SETTER(Name, field) \
JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_##Name(JNIEnv *env, jobject self, jint v) \
{ \
	struct controller *c = lock_controller(env, self); \
	if (c != NULL) \
		c->field = v; \
	pthread_mutex_unlock(&bus_lock); \
}

SETTER(setBaudRatePrescaler, timing[0])
SETTER(setSynchronizationJumpWidth, timing[1])
SETTER(setSampleRate, timing[2])
SETTER(setTSEG1, timing[3])
SETTER(setTSEG2, timing[4])
SETTER(set11BitGlobalIDMask, mask11)
SETTER(set29BitGlobalIDMask, mask29)
SETTER(set11BitGlobalArbitrationID, arb11)
SETTER(set29BitGlobalArbitrationID, arb29)
SETTER(setTransmitQueueLimit, tx_limit)

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_setReceiveQueueLimit(JNIEnv *env, jobject self, jint limit)
{
	struct controller *c = lock_controller(env, self);
	if (c != NULL && (limit < 1 || limit > QUEUE_MAX))
		can_throw(env, "The receive queue limit is 1..256");
	else if (c != NULL)
		c->rx_limit = limit;
	pthread_mutex_unlock(&bus_lock);
}

static void set_state(JNIEnv *env, jobject self, int state)
{
	struct controller *c = lock_controller(env, self);
	if (c != NULL)
		c->state = state;
	pthread_mutex_unlock(&bus_lock);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_enableController(JNIEnv *env, jobject self)
{
	set_state(env, self, ACTIVE);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_enableControllerPassive(JNIEnv *env, jobject self)
{
	set_state(env, self, LISTEN_ONLY);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_disableController(JNIEnv *env, jobject self)
{
	set_state(env, self, OFF_BUS);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_setSiestaMode(JNIEnv *env, jobject self)
{
	struct controller *c = lock_controller(env, self);
	if (c != NULL)
		c->siesta = 1;
	pthread_mutex_unlock(&bus_lock);
}

/* A 1 bit of the mask must match between the frame's ID and the arbitration ID. */
static int accepts(struct controller *c, struct frame *f)
{
	jint mask = f->ext ? c->mask29 : c->mask11, arb = f->ext ? c->arb29 : c->arb11;
	return (f->id & mask) == (arb & mask);
}

/* The events of an IER that reach the listener. */
static int enabled(struct controller *c, int events)
{
	int ier = c->regs[REG_IER], on = 0;
	if ((events & EV_RECEIVED) && (ier & IER_RIE))
		on |= EV_RECEIVED;
	if ((events & EV_TRANSMITTED) && (ier & IER_TIE))
		on |= EV_TRANSMITTED;
	if ((events & EV_ERROR_WARNING) && (ier & IER_EIE))
		on |= EV_ERROR_WARNING;
	if ((events & EV_DATA_OVERRUN) && (ier & IER_DOIE))
		on |= EV_DATA_OVERRUN;
	return on;
}

/*
 * Puts f on the bus from self's controller: 1 when an active controller acknowledged it, 0 when
 * none did, -1 with a CANException when the controller can't send. The listeners hear of it
 * after the bus is unlocked.
 */
static int transmit(JNIEnv *env, jobject self, struct frame *f)
{
	int events[CONTROLLERS] = { 0 }, ack = -1, i, was;
	jobject listeners[CONTROLLERS] = { 0 };
	struct controller *c = lock_controller(env, self), *o;

	if (c != NULL && (f->len < 0 || f->len > 8))
		can_throw(env, "The data length is 0..8");
	else if (c != NULL && c->state != ACTIVE)
		can_throw(env, "The controller isn't on the bus actively");
	else if (c != NULL) {
		ack = 0;
		for (o = bus; o < bus + CONTROLLERS; o++) {
			if (o == c || o->self == NULL || o->state == OFF_BUS)
				continue;
			if (memcmp(o->timing, c->timing, sizeof(c->timing)) != 0) {
				o->rx_errors++; /* it sees bit errors */
				continue;
			}
			ack |= o->state == ACTIVE;
			if (!accepts(o, f))
				continue;
			o->siesta = 0;
			if (o->count == o->rx_limit) {
				events[o - bus] |= EV_DATA_OVERRUN;
				continue;
			}
			o->queue[(o->head + o->count++) % QUEUE_MAX] = *f;
			events[o - bus] |= EV_RECEIVED;
		}
		was = c->tx_errors;
		if (ack) {
			c->tx_errors -= c->tx_errors > 0;
			events[c - bus] |= EV_TRANSMITTED;
		} else if ((c->tx_errors += 8) >= ERROR_WARNING_LIMIT && was < ERROR_WARNING_LIMIT) {
			events[c - bus] |= EV_ERROR_WARNING;
		}
		pthread_cond_broadcast(&bus_frame);
		for (i = 0; i < CONTROLLERS; i++)
			if ((events[i] = enabled(&bus[i], events[i])) != 0 && bus[i].listener != NULL)
				listeners[i] = (*env)->NewLocalRef(env, bus[i].listener);
	}
	pthread_mutex_unlock(&bus_lock);
	for (i = 0; i < CONTROLLERS; i++) {
		if (listeners[i] == NULL)
			continue;
		(*env)->CallVoidMethod(env, listeners[i], (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, listeners[i]), "CANEvent", "(I)V"), events[i]);
		(*env)->DeleteLocalRef(env, listeners[i]);
	}
	return ack;
}

/* The fields of a CANFrame. */
static jfieldID field(JNIEnv *env, jobject frame, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), name, sig);
}

static void from_java(JNIEnv *env, jobject frame, struct frame *f)
{
	jbyteArray data = (*env)->GetObjectField(env, frame, field(env, frame, "data", "[B"));
	memset(f, 0, sizeof(*f));
	f->id = (*env)->GetIntField(env, frame, field(env, frame, "ID", "I"));
	f->ext = (*env)->GetBooleanField(env, frame, field(env, frame, "extendedID", "Z"));
	f->rtr = (*env)->GetBooleanField(env, frame, field(env, frame, "remoteFrameRequest", "Z"));
	f->len = (*env)->GetIntField(env, frame, field(env, frame, "length", "I"));
	if (data != NULL && f->len >= 0 && f->len <= 8)
		(*env)->GetByteArrayRegion(env, data, 0, f->len, f->data);
}

static void to_java(JNIEnv *env, struct frame *f, jobject frame)
{
	jfieldID data_id = field(env, frame, "data", "[B");
	jbyteArray data = (*env)->GetObjectField(env, frame, data_id);
	if (data == NULL || (*env)->GetArrayLength(env, data) < 8) {
		data = (*env)->NewByteArray(env, 8);
		(*env)->SetObjectField(env, frame, data_id, data);
	}
	(*env)->SetIntField(env, frame, field(env, frame, "ID", "I"), f->id);
	(*env)->SetBooleanField(env, frame, field(env, frame, "extendedID", "Z"), f->ext);
	(*env)->SetBooleanField(env, frame, field(env, frame, "remoteFrameRequest", "Z"), f->rtr);
	(*env)->SetIntField(env, frame, field(env, frame, "length", "I"), f->len);
	(*env)->SetByteArrayRegion(env, data, 0, f->len, f->data);
}

static int send_frame(JNIEnv *env, jobject self, jobject frame)
{
	struct frame f;
	from_java(env, frame, &f);
	return transmit(env, self, &f);
}

/* A frame of the arguments; no acknowledge throws CANException. */
static void send_args(JNIEnv *env, jobject self, jint id, jboolean ext, jbyteArray data, jboolean rtr)
{
	struct frame f;
	memset(&f, 0, sizeof(f));
	f.id = id;
	f.ext = ext;
	f.rtr = rtr;
	f.len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	if (f.len <= 8 && data != NULL)
		(*env)->GetByteArrayRegion(env, data, 0, f.len, f.data);
	if (transmit(env, self, &f) == 0)
		can_throw(env, "No controller acknowledged the frame");
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_sendFrame(JNIEnv *env, jobject self, jobject frame)
{
	if (send_frame(env, self, frame) == 0)
		can_throw(env, "No controller acknowledged the frame");
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_comm_CAN_sendPoll(JNIEnv *env, jobject self, jobject frame)
{
	return send_frame(env, self, frame) == 1;
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_comm_CAN_send(JNIEnv *env, jobject self, jobject frame, jboolean block, jint timeout)
{
	return send_frame(env, self, frame) == 1;
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_sendDataFrame(JNIEnv *env, jobject self, jint id, jboolean ext, jbyteArray data)
{
	send_args(env, self, id, ext, data, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_sendRemoteFrameRequest(JNIEnv *env, jobject self, jint id, jboolean ext, jbyteArray data)
{
	send_args(env, self, id, ext, data, JNI_TRUE);
}

/* Takes the oldest queued frame into frame: 1, or 0 when none is queued and wait is 0. */
static int take(JNIEnv *env, jobject self, jobject frame, int wait)
{
	struct controller *c = lock_controller(env, self);
	struct frame f;
	while (c != NULL && c->count == 0 && wait) {
		pthread_cond_wait(&bus_frame, &bus_lock);
		if (c->self == NULL || !(*env)->IsSameObject(env, c->self, self)) {
			can_throw(env, "The controller was closed");
			c = NULL;
		}
	}
	if (c == NULL || c->count == 0) {
		pthread_mutex_unlock(&bus_lock);
		return 0;
	}
	f = c->queue[c->head];
	c->head = (c->head + 1) % QUEUE_MAX;
	c->count--;
	pthread_mutex_unlock(&bus_lock);
	to_java(env, &f, frame);
	return 1;
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_receive(JNIEnv *env, jobject self, jobject frame)
{
	take(env, self, frame, 1);
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_comm_CAN_receivePoll(JNIEnv *env, jobject self, jobject frame)
{
	return take(env, self, frame, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_se_galtavia_comm_CAN_receiveFramesAvailable(JNIEnv *env, jobject self)
{
	struct controller *c = lock_controller(env, self);
	jint n = c != NULL ? c->count : 0;
	pthread_mutex_unlock(&bus_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_se_galtavia_comm_CAN_getRXErrorCount(JNIEnv *env, jobject self)
{
	struct controller *c = lock_controller(env, self);
	jint n = c != NULL ? c->rx_errors : 0;
	pthread_mutex_unlock(&bus_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_se_galtavia_comm_CAN_getTXErrorCount(JNIEnv *env, jobject self)
{
	struct controller *c = lock_controller(env, self);
	jint n = c != NULL ? c->tx_errors : 0;
	pthread_mutex_unlock(&bus_lock);
	return n;
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_addEventListener(JNIEnv *env, jobject self, jobject listener)
{
	struct controller *c;
	pthread_mutex_lock(&bus_lock);
	if ((c = find(env, self)) != NULL && c->listener != NULL)
		board_throw(env, "java/util/TooManyListenersException", "One listener per controller");
	else if (c != NULL)
		c->listener = (*env)->NewGlobalRef(env, listener);
	pthread_mutex_unlock(&bus_lock);
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_removeEventListener(JNIEnv *env, jobject self, jobject listener)
{
	struct controller *c;
	pthread_mutex_lock(&bus_lock);
	if ((c = find(env, self)) != NULL && c->listener != NULL && (*env)->IsSameObject(env, c->listener, listener)) {
		(*env)->DeleteGlobalRef(env, c->listener);
		c->listener = NULL;
	}
	pthread_mutex_unlock(&bus_lock);
}

/* REG_MOD shows the mode; the other registers keep what is written. */
JNIEXPORT jbyte JNICALL Java_se_galtavia_comm_CAN_readRegister(JNIEnv *env, jobject self, jbyte address)
{
	struct controller *c;
	jbyte v = 0;
	pthread_mutex_lock(&bus_lock);
	if ((c = find(env, self)) != NULL && address >= 0 && address < REGISTERS) {
		v = c->regs[(int)address];
		if (address == REG_MOD)
			v = c->state == OFF_BUS ? MOD_RM : c->state == LISTEN_ONLY ? MOD_LOM : c->siesta ? MOD_SM : 0;
	}
	pthread_mutex_unlock(&bus_lock);
	return v;
}

JNIEXPORT void JNICALL Java_se_galtavia_comm_CAN_writeRegister(JNIEnv *env, jobject self, jbyte address, jbyte value)
{
	struct controller *c;
	pthread_mutex_lock(&bus_lock);
	if ((c = find(env, self)) != NULL && address >= 0 && address < REGISTERS)
		c->regs[(int)address] = value;
	pthread_mutex_unlock(&bus_lock);
}
