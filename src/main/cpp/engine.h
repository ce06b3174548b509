// The calendar engine behind net.syronix.model.Calendar, Alert, Journal and SocketChatEngine.
// It reaches the calendar server only through net.syronix.model.Socket and tells the UI about new
// data through net.syronix.model.Publisher.
#pragma once

#include <jni.h>

#include <climits>
#include <cstdint>
#include <mutex>
#include <string>
#include <vector>

namespace engine {

constexpr int64_t VAL_NULL = INT64_MIN;

constexpr int RET_OK = 1;
constexpr int RET_FALSE = 0;
constexpr int RET_NO_DATA = -1;
constexpr int RET_NO_DATA_BACK = -2;
constexpr int RET_FAIL = -3;

constexpr int PUMP_CALENDAR_EVENTS = 2001;
constexpr int PUMP_CALENDAR_CHART = 2002;
constexpr int PUMP_CALENDAR_FILTER = 2004;
constexpr int PUMP_CALENDAR_ALERTS = 2005;
constexpr int PUMP_CALENDAR_ALERTS_TIMINGS = 2006;

// One release of an indicator, as the server sends it (an "E" line).
struct Event {
    int64_t id = 0, parentId = 0, time = 0;
    bool noTime = false;
    int8_t unit = 0, importance = 0, multiply = 0;
    int32_t country = 0;
    int64_t actual = VAL_NULL, previous = VAL_NULL, previousRv = VAL_NULL, forecast = VAL_NULL;
    int8_t impact = 0, timeMode = 0, digits = 0;
    std::string title;
};

using Line = std::vector<std::string>;

// Classes and methods of the app that the engine calls, cached by Calendar.initializeNative.
struct JavaRefs {
    jclass socket, publisher, item, description, country, point, alert, arrayList, journal;
    jmethodID socketConnect, socketRecv, socketSend, socketClose;
    jmethodID publish3, itemInit, descriptionInit, countryInit, pointInit, alertInit;
    jmethodID arrayListInit, arrayListAdd, listAdd;
};
extern JavaRefs java;

void cacheRefs(JNIEnv* env);
void publish(JNIEnv* env, int id, int arg1 = 0, int arg2 = 0);

std::string toString(JNIEnv* env, jstring s);
jstring toJava(JNIEnv* env, const std::string& s);
Line split(const std::string& text, char separator);
int64_t toLong(const std::string& s);   // "-" is VAL_NULL
jobject newItem(JNIEnv* env, const Event& e);
bool parseEvent(const Line& f, Event& e);

// One exchange with the server over the app's connection: a request frame out, a reply frame in.
// The reply's first line must be "OK"; the other lines are returned. A failed exchange closes
// the connection.
bool request(JNIEnv* env, const std::string& text, std::vector<Line>& reply);

// A connection of its own, for one exchange (server ping): returns the socket or null.
jobject openSocket(JNIEnv* env, const std::string& address);
bool exchange(JNIEnv* env, jobject socket, const std::string& text, std::vector<Line>& reply);

// The client info for the handshake (SocketChatEngine.nativeSetClientInfo), tab-separated.
extern std::string gClientInfo;

// The alert store (alerts.cpp), for the alert sync.
std::vector<int64_t> alertEventIds();
// Refreshes the alert of the event from the server's copy; tells whether anything or the time changed.
void alertRefresh(const Event& e, int64_t gmtNow, bool& changed, bool& timeChanged);

}  // namespace engine
