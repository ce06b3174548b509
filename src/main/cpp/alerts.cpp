// The natives of net.syronix.model.Alert: the alert store, kept in a text file, one alert a line.
#include "engine.h"

#include <algorithm>
#include <fstream>

using namespace engine;

namespace {

struct AlertRec {
    int64_t eventId = 0, parentId = 0, eventTiming = 0;
    int32_t country = 0, mask = 0, triggerMask = 0;
    bool repeat = false;
    int8_t importance = 0, unit = 0, multiply = 0, digits = 0;
    int64_t previous = VAL_NULL, previousRv = VAL_NULL, forecast = VAL_NULL;
    std::string source, title;
};

// The minutes before the event of each mask bit (CalendarAlert.MINUTES*).
constexpr int OFFSETS[6] = {0, 5, 15, 30, 45, 60};
constexpr int64_t MS_IN_MINUTE = 60000;

std::mutex gAlertLock;
std::vector<AlertRec> gAlerts;  // by event time
std::string gPath;

int64_t triggerTime(const AlertRec& a, int bit) { return a.eventTiming - OFFSETS[bit] * MS_IN_MINUTE; }

// The bits of mask whose trigger time has come at now.
int32_t dueBits(const AlertRec& a, int32_t mask, int64_t now) {
    int32_t due = 0;
    for (int bit = 0; bit < 6; bit++)
        if ((mask & (1 << bit)) && triggerTime(a, bit) <= now) due |= 1 << bit;
    return due;
}

std::string clean(std::string s) {
    std::replace(s.begin(), s.end(), '\t', ' ');
    std::replace(s.begin(), s.end(), '\n', ' ');
    return s;
}

void sortAlerts() {
    std::stable_sort(gAlerts.begin(), gAlerts.end(),
                     [](const AlertRec& a, const AlertRec& b) { return a.eventTiming < b.eventTiming; });
}

bool save() {
    if (gPath.empty()) return false;
    std::ofstream out(gPath, std::ios::trunc);
    for (const AlertRec& a : gAlerts) {
        out << a.eventId << '\t' << a.parentId << '\t' << a.country << '\t' << a.eventTiming << '\t' << a.mask
            << '\t' << a.triggerMask << '\t' << a.repeat << '\t' << int(a.importance) << '\t' << a.previous << '\t'
            << a.previousRv << '\t' << a.forecast << '\t' << int(a.unit) << '\t' << int(a.multiply) << '\t'
            << int(a.digits) << '\t' << clean(a.source) << '\t' << clean(a.title) << '\n';
    }
    return out.good();
}

void load() {
    gAlerts.clear();
    std::ifstream in(gPath);
    std::string text;
    while (std::getline(in, text)) {
        Line f = split(text, '\t');
        if (f.size() < 16) continue;
        AlertRec a;
        a.eventId = std::stoll(f[0]);
        a.parentId = std::stoll(f[1]);
        a.country = std::stoi(f[2]);
        a.eventTiming = std::stoll(f[3]);
        a.mask = std::stoi(f[4]);
        a.triggerMask = std::stoi(f[5]);
        a.repeat = f[6] == "1";
        a.importance = static_cast<int8_t>(std::stoi(f[7]));
        a.previous = std::stoll(f[8]);
        a.previousRv = std::stoll(f[9]);
        a.forecast = std::stoll(f[10]);
        a.unit = static_cast<int8_t>(std::stoi(f[11]));
        a.multiply = static_cast<int8_t>(std::stoi(f[12]));
        a.digits = static_cast<int8_t>(std::stoi(f[13]));
        a.source = f[14];
        a.title = f[15];
        gAlerts.push_back(a);
    }
    sortAlerts();
}

std::vector<AlertRec>::iterator find(int64_t eventId) {
    return std::find_if(gAlerts.begin(), gAlerts.end(), [eventId](const AlertRec& a) { return a.eventId == eventId; });
}

jobject toJavaAlert(JNIEnv* env, const AlertRec& a) {
    jstring source = toJava(env, a.source), title = toJava(env, a.title);
    jobject alert = env->NewObject(java.alert, java.alertInit, (jlong) a.eventId, (jlong) a.parentId, (jint) a.country,
        (jlong) a.eventTiming, (jint) a.mask, (jint) a.triggerMask, (jboolean) a.repeat, source, title,
        (jbyte) a.importance, (jlong) a.previous, (jlong) a.previousRv, (jlong) a.forecast, (jbyte) a.unit,
        (jbyte) a.multiply, (jbyte) a.digits);
    env->DeleteLocalRef(source);
    env->DeleteLocalRef(title);
    return alert;
}

AlertRec fromJava(JNIEnv* env, jobject alert) {
    jclass c = java.alert;
    auto j = [&](const char* name) { return env->GetLongField(alert, env->GetFieldID(c, name, "J")); };
    auto i = [&](const char* name) { return env->GetIntField(alert, env->GetFieldID(c, name, "I")); };
    auto b = [&](const char* name) { return env->GetByteField(alert, env->GetFieldID(c, name, "B")); };
    auto s = [&](const char* name) {
        jobject value = env->GetObjectField(alert, env->GetFieldID(c, name, "Ljava/lang/String;"));
        return toString(env, static_cast<jstring>(value));
    };
    AlertRec a;
    a.eventId = j("eventId");
    a.parentId = j("parentId");
    a.eventTiming = j("eventTiming");
    a.previous = j("previous");
    a.previousRv = j("previousRv");
    a.forecast = j("forecast");
    a.country = i("country");
    a.mask = i("mask");
    a.triggerMask = i("triggerMask");
    a.repeat = env->GetBooleanField(alert, env->GetFieldID(c, "repeat", "Z"));
    a.importance = b("importance");
    a.unit = b("unit");
    a.multiply = b("multiply");
    a.digits = b("digits");
    a.source = s("source");
    a.title = s("title");
    return a;
}

}  // namespace

namespace engine {

std::vector<int64_t> alertEventIds() {
    std::lock_guard<std::mutex> guard(gAlertLock);
    std::vector<int64_t> ids;
    for (const AlertRec& a : gAlerts) ids.push_back(a.eventId);
    return ids;
}

void alertRefresh(const Event& e, int64_t gmtNow, bool& changed, bool& timeChanged) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    auto it = find(e.id);
    if (it == gAlerts.end()) return;
    if (it->eventTiming != e.time) {
        it->eventTiming = e.time;
        // The offsets still ahead of the new time are armed again.
        it->triggerMask = it->mask & ~dueBits(*it, it->mask, gmtNow);
        timeChanged = changed = true;
    }
    if (it->forecast != e.forecast || it->previous != e.previous || it->previousRv != e.previousRv) {
        it->forecast = e.forecast;
        it->previous = e.previous;
        it->previousRv = e.previousRv;
        changed = true;
    }
    if (changed) {
        sortAlerts();
        save();
    }
}

}  // namespace engine

#define ALERT(type, name) extern "C" JNIEXPORT type JNICALL Java_net_syronix_model_Alert_##name

ALERT(jboolean, baseInitialize)(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    gPath = toString(env, path);
    load();
    return JNI_TRUE;
}

// Adds the alert or replaces the one of the same event; a mask of 0 removes it. The offsets whose
// time has already come are not armed.
ALERT(jboolean, addAlert)(JNIEnv* env, jobject, jobject alert, jlong gmtNow) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    AlertRec a = fromJava(env, alert);
    auto it = find(a.eventId);
    if (a.mask == 0) {
        if (it == gAlerts.end()) return JNI_FALSE;
        gAlerts.erase(it);
    } else {
        a.triggerMask &= a.mask & ~dueBits(a, a.mask, gmtNow);
        if (it == gAlerts.end()) gAlerts.push_back(a); else *it = a;
        sortAlerts();
    }
    save();
    return JNI_TRUE;
}

ALERT(jobject, alertById)(JNIEnv* env, jobject, jlong id) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    auto it = find(id);
    return it == gAlerts.end() ? nullptr : toJavaAlert(env, *it);
}

ALERT(jobject, alertByPosition)(JNIEnv* env, jobject, jint pos) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    if (pos < 0 || pos >= static_cast<jint>(gAlerts.size())) return nullptr;
    return toJavaAlert(env, gAlerts[pos]);
}

ALERT(jboolean, delAlert)(JNIEnv* env, jobject, jlongArray ids) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    jsize n = env->GetArrayLength(ids);
    std::vector<jlong> list(n);
    env->GetLongArrayRegion(ids, 0, n, list.data());
    size_t before = gAlerts.size();
    gAlerts.erase(std::remove_if(gAlerts.begin(), gAlerts.end(), [&](const AlertRec& a) {
        return std::find(list.begin(), list.end(), a.eventId) != list.end();
    }), gAlerts.end());
    if (gAlerts.size() == before) return JNI_FALSE;
    save();
    return JNI_TRUE;
}

ALERT(jint, total)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    return static_cast<jint>(gAlerts.size());
}

ALERT(jboolean, baseSave)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    return save() ? JNI_TRUE : JNI_FALSE;
}

// The earliest armed trigger time after time, or -1 when none.
ALERT(jlong, nextAlertTime)(JNIEnv*, jobject, jlong time) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    int64_t next = -1;
    for (const AlertRec& a : gAlerts)
        for (int bit = 0; bit < 6; bit++) {
            int64_t t = triggerTime(a, bit);
            if ((a.triggerMask & (1 << bit)) && t > time && (next < 0 || t < next)) next = t;
        }
    return next;
}

// The alerts with an armed offset whose time has come; those offsets are disarmed.
ALERT(jobjectArray, queryAlerts)(JNIEnv* env, jobject, jlong gmtNow) {
    std::lock_guard<std::mutex> guard(gAlertLock);
    std::vector<AlertRec> due;
    for (AlertRec& a : gAlerts) {
        int32_t bits = dueBits(a, a.triggerMask, gmtNow);
        if (bits == 0) continue;
        a.triggerMask &= ~bits;
        due.push_back(a);
    }
    if (!due.empty()) save();
    jobjectArray array = env->NewObjectArray(static_cast<jsize>(due.size()), java.alert, nullptr);
    for (size_t i = 0; i < due.size(); i++) {
        jobject alert = toJavaAlert(env, due[i]);
        env->SetObjectArrayElement(array, static_cast<jsize>(i), alert);
        env->DeleteLocalRef(alert);
    }
    return array;
}
