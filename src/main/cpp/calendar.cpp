// The natives of net.syronix.model.Calendar: the connection, the loaded events and the feed
// window over them, descriptions, countries and chart history.
#include "engine.h"

#include <algorithm>
#include <atomic>
#include <fstream>
#include <map>
#include <set>
#include <tuple>

using namespace engine;

namespace {

struct Description {
    int64_t id = 0;
    int type = 0, sector = 0, frequency = 0, country = 0;
    std::string title, titleFull, source, url, webUrl, html;
};

using Key = std::pair<int64_t, int64_t>;  // (time, id): the order of the feed
Key keyOf(const Event& e) { return {e.time, e.id}; }

bool sameEvent(const Event& a, const Event& b) {
    return std::tie(a.parentId, a.time, a.noTime, a.unit, a.importance, a.multiply, a.country, a.actual,
                    a.previous, a.previousRv, a.forecast, a.impact, a.timeMode, a.digits, a.title) ==
           std::tie(b.parentId, b.time, b.noTime, b.unit, b.importance, b.multiply, b.country, b.actual,
                    b.previous, b.previousRv, b.forecast, b.impact, b.timeMode, b.digits, b.title);
}

constexpr int64_t MS_IN_DAY = 86400000LL;

std::mutex gLock;  // guards the data below
std::map<int64_t, Event> gEvents;                 // loaded events by id
// Known events outside the loaded ranges, kept out of the feed: read from the store at start or
// brought by a history load; a load that covers one replaces it.
std::map<int64_t, Event> gStored;
std::string gStorePath;                           // <calendar folder>/events.tsv, "" when none
std::vector<const Event*> gSorted;                // loaded events in feed order
std::vector<const Event*> gFeed;                  // the window, masks applied
std::map<int64_t, Description> gDescriptions;     // by indicator (parent) id
std::map<int64_t, std::vector<std::vector<int64_t>>> gCharts;  // history points by indicator id
int64_t gLoadedFrom = 0, gLoadedTo = 0;           // the loaded range, 0 when nothing is loaded
bool gWindowSet = false;
Key gWindowStart, gWindowEnd;                     // first and last event of the window
int gBackAddIn = 0;
int gImportanceMask = 15;
std::set<int> gDisabledCountries;
int64_t gZero = 0;
std::string gLanguage = "en";

std::mutex gNetLock;  // guards the connection
jobject gSocket = nullptr;
std::atomic<int> gState{0};

bool passes(const Event& e) {
    return (gImportanceMask & (1 << e.importance)) != 0 && gDisabledCountries.count(e.country) == 0;
}

std::vector<const Event*>::iterator firstAtOrAfter(const Key& key) {
    return std::lower_bound(gSorted.begin(), gSorted.end(), key,
                            [](const Event* e, const Key& k) { return keyOf(*e) < k; });
}

void rebuildFeed() {
    gFeed.clear();
    if (!gWindowSet) return;
    for (auto it = firstAtOrAfter(gWindowStart); it != gSorted.end() && keyOf(**it) <= gWindowEnd; ++it)
        if (passes(**it)) gFeed.push_back(*it);
}

// The window starts at the first loaded event at or after zero and takes all loaded after it.
void resetWindow() {
    auto it = firstAtOrAfter({gZero, INT64_MIN});
    gWindowSet = it != gSorted.end();
    gBackAddIn = 0;
    if (gWindowSet) {
        gWindowStart = keyOf(**it);
        gWindowEnd = keyOf(*gSorted.back());
    }
    rebuildFeed();
}

void closeLocked(JNIEnv* env) {
    if (gSocket != nullptr) {
        env->CallVoidMethod(gSocket, java.socketClose);
        env->DeleteGlobalRef(gSocket);
    }
    gSocket = nullptr;
    gState = 0;
}

std::string str(int64_t v) { return std::to_string(v); }

// D id type sector frequency country title titleFull source url webUrl html
void parseDescription(const Line& f) {
    if (f.size() < 12 || f[0] != "D") return;
    Description& d = gDescriptions[toLong(f[1])];
    d.id = toLong(f[1]);
    d.type = std::stoi(f[2]);
    d.sector = std::stoi(f[3]);
    d.frequency = std::stoi(f[4]);
    d.country = std::stoi(f[5]);
    d.title = f[6];
    d.titleFull = f[7];
    d.source = f[8];
    d.url = f[9];
    d.webUrl = f[10];
    d.html = f[11];
}

std::string value(int64_t v) { return v == VAL_NULL ? "-" : str(v); }

// Writes the known events and descriptions as the server sends them, for the next start.
void saveStore() {
    if (gStorePath.empty()) return;
    std::ofstream out(gStorePath, std::ios::trunc);
    for (const auto* events : {&gEvents, &gStored}) {
        for (const auto& entry : *events) {
            const Event& e = entry.second;
            out << "E\t" << e.id << '\t' << e.parentId << '\t' << e.time << '\t' << e.noTime << '\t' << int(e.unit) << '\t'
                << int(e.importance) << '\t' << int(e.multiply) << '\t' << e.country << '\t' << value(e.actual) << '\t'
                << value(e.previous) << '\t' << value(e.previousRv) << '\t' << value(e.forecast) << '\t' << int(e.impact)
                << '\t' << int(e.timeMode) << '\t' << int(e.digits) << '\t' << e.title << '\n';
        }
    }
    for (const auto& entry : gDescriptions) {
        const Description& d = entry.second;
        out << "D\t" << d.id << '\t' << d.type << '\t' << d.sector << '\t' << d.frequency << '\t' << d.country << '\t'
            << d.title << '\t' << d.titleFull << '\t' << d.source << '\t' << d.url << '\t' << d.webUrl << '\t' << d.html << '\n';
    }
}

// A loaded event, else a stored one, else null.
const Event* knownEvent(int64_t id) {
    auto it = gEvents.find(id);
    if (it != gEvents.end()) return &it->second;
    auto stored = gStored.find(id);
    return stored == gStored.end() ? nullptr : &stored->second;
}

}  // namespace

namespace engine {

bool request(JNIEnv* env, const std::string& text, std::vector<Line>& reply) {
    std::lock_guard<std::mutex> net(gNetLock);
    if (gSocket == nullptr || gState < 2) return false;
    if (exchange(env, gSocket, text, reply)) return true;
    closeLocked(env);
    return false;
}

}  // namespace engine

#define CALENDAR(type, name) extern "C" JNIEXPORT type JNICALL Java_net_syronix_model_Calendar_##name

extern "C" JNIEXPORT jboolean JNICALL
Java_net_syronix_model_Calendar_00024Companion_initializeNative(JNIEnv* env, jobject, jobject context) {
    cacheRefs(env);
    if (env->ExceptionCheck()) return JNI_FALSE;
    // Journal's instance and log folder are set here: <files>/journal.
    jclass contextClass = env->GetObjectClass(context);
    jobject filesDir = env->CallObjectMethod(context, env->GetMethodID(contextClass, "getFilesDir", "()Ljava/io/File;"));
    jclass fileClass = env->FindClass("java/io/File");
    auto path = (jstring) env->CallObjectMethod(filesDir, env->GetMethodID(fileClass, "getAbsolutePath", "()Ljava/lang/String;"));
    jstring logPath = toJava(env, toString(env, path) + "/journal");
    env->SetStaticObjectField(java.journal, env->GetStaticFieldID(java.journal, "_sLogPath", "Ljava/lang/String;"), logPath);
    jobject journal = env->NewObject(java.journal, env->GetMethodID(java.journal, "<init>", "()V"));
    env->SetStaticObjectField(java.journal, env->GetStaticFieldID(java.journal, "_sInstance", "Lnet/syronix/model/Journal;"), journal);
    env->CallStaticVoidMethod(java.journal, env->GetStaticMethodID(java.journal, "checkPath", "()V"));
    return env->ExceptionCheck() ? JNI_FALSE : JNI_TRUE;
}

// A start: nothing is loaded yet, and the events and descriptions that the calendar folder keeps
// answer until loads replace them. Times stay UTC, so the zone offset is not needed; the language
// goes with each request.
CALENDAR(jboolean, baseInitialize)(JNIEnv* env, jobject, jstring calendarDir, jstring, jlong, jstring lang) {
    std::lock_guard<std::mutex> guard(gLock);
    gLanguage = toString(env, lang);
    gEvents.clear();
    gSorted.clear();
    gStored.clear();
    gDescriptions.clear();
    gCharts.clear();
    gLoadedFrom = gLoadedTo = 0;
    resetWindow();
    gStorePath = calendarDir == nullptr ? "" : toString(env, calendarDir) + "/events.tsv";
    std::ifstream in(gStorePath);
    for (std::string text; std::getline(in, text);) {
        Line f = split(text, '\t');
        Event e;
        if (parseEvent(f, e)) gStored[e.id] = e; else parseDescription(f);
    }
    return JNI_TRUE;
}

// ---- the connection ----

CALENDAR(jint, connect)(JNIEnv* env, jobject, jstring address) {
    std::lock_guard<std::mutex> net(gNetLock);
    closeLocked(env);
    jobject socket = openSocket(env, toString(env, address));
    if (socket == nullptr) return 0;
    gSocket = env->NewGlobalRef(socket);
    env->DeleteLocalRef(socket);
    std::string language;
    {
        std::lock_guard<std::mutex> guard(gLock);
        language = gLanguage;
    }
    std::vector<Line> reply;
    if (!exchange(env, gSocket, "HELLO\t" + gClientInfo + "\t" + language, reply) || reply.empty() ||
        reply[0].size() < 2 || reply[0][0] != "STATE") {
        closeLocked(env);
        return 0;
    }
    gState = std::stoi(reply[0][1]);
    return 1;
}

CALENDAR(void, disconnect)(JNIEnv* env, jobject) {
    std::lock_guard<std::mutex> net(gNetLock);
    closeLocked(env);
}

CALENDAR(jint, connectionState)(JNIEnv*, jobject) { return gState; }

// ---- time ----

// Times stay UTC here: the zone only changes how the app shows them, and where the feed starts
// (nativeSetZero).
CALENDAR(void, nativeSetTimeZone)(JNIEnv*, jobject, jlong) {
}

CALENDAR(void, nativeSetZero)(JNIEnv* env, jobject, jlong zero) {
    bool loaded;
    {
        std::lock_guard<std::mutex> guard(gLock);
        gZero = zero;
        loaded = !gSorted.empty();
        if (loaded) resetWindow();
    }
    if (loaded) publish(env, PUMP_CALENDAR_EVENTS);
}

// ---- events and the feed ----

CALENDAR(jint, nativeLoadEvents)(JNIEnv* env, jobject, jlong from, jlong to) {
    std::string language;
    {
        std::lock_guard<std::mutex> guard(gLock);
        language = gLanguage;
    }
    std::vector<Line> reply;
    if (!request(env, "EVENTS\t" + str(from) + "\t" + str(to) + "\t" + language, reply)) return RET_FALSE;
    int count = 0;
    bool changed = false;
    {
        std::lock_guard<std::mutex> guard(gLock);
        for (const Line& f : reply) {
            Event e;
            if (parseEvent(f, e)) {
                count++;
                auto it = gEvents.find(e.id);
                if (it == gEvents.end() || !sameEvent(it->second, e)) {
                    gEvents[e.id] = e;
                    changed = true;
                }
            } else {
                parseDescription(f);
            }
        }
        for (auto it = gStored.begin(); it != gStored.end();) {
            bool covered = gEvents.count(it->first) != 0 || (it->second.time >= from && it->second.time < to);
            it = covered ? gStored.erase(it) : std::next(it);
        }
        gLoadedFrom = gLoadedFrom == 0 ? from : std::min<int64_t>(gLoadedFrom, from);
        gLoadedTo = std::max<int64_t>(gLoadedTo, to);
        if (changed) {
            gSorted.clear();
            for (auto& entry : gEvents) gSorted.push_back(&entry.second);
            std::sort(gSorted.begin(), gSorted.end(), [](const Event* a, const Event* b) { return keyOf(*a) < keyOf(*b); });
            if (gWindowSet) rebuildFeed(); else resetWindow();
        }
        saveStore();
    }
    if (changed) publish(env, PUMP_CALENDAR_EVENTS);
    return count == 0 ? RET_NO_DATA : RET_OK;
}

CALENDAR(jint, nativeRequestFront)(JNIEnv*, jobject, jint count) {
    std::lock_guard<std::mutex> guard(gLock);
    if (!gWindowSet) return RET_NO_DATA;
    int added = 0;
    for (auto it = firstAtOrAfter(gWindowEnd); it != gSorted.end() && added < count; ++it) {
        if (keyOf(**it) > gWindowEnd && passes(**it)) {
            added++;
            gWindowEnd = keyOf(**it);
        }
    }
    if (added == 0) return RET_NO_DATA;
    rebuildFeed();
    return added;
}

CALENDAR(jint, nativeRequestBack)(JNIEnv*, jobject, jint count) {
    std::lock_guard<std::mutex> guard(gLock);
    gBackAddIn = 0;
    if (!gWindowSet) return RET_NO_DATA;
    for (auto it = firstAtOrAfter(gWindowStart); it != gSorted.begin() && gBackAddIn < count;) {
        --it;
        if (passes(**it)) {
            gBackAddIn++;
            gWindowStart = keyOf(**it);
        }
    }
    if (gBackAddIn == 0) return RET_NO_DATA;
    rebuildFeed();
    return gBackAddIn;
}

CALENDAR(jboolean, hasEvents)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gLock);
    return gEvents.empty() ? JNI_FALSE : JNI_TRUE;
}

CALENDAR(jlong, nativeIterator)(JNIEnv*, jobject, jboolean next) {
    std::lock_guard<std::mutex> guard(gLock);
    return next ? gLoadedTo : gLoadedFrom;
}

CALENDAR(jint, eventsTotal)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gLock);
    return static_cast<jint>(gFeed.size());
}

CALENDAR(jint, eventsBackAddIn)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gLock);
    return gBackAddIn;
}

CALENDAR(jobject, event)(JNIEnv* env, jobject, jint pos) {
    std::lock_guard<std::mutex> guard(gLock);
    if (pos < 0 || pos >= static_cast<jint>(gFeed.size())) return nullptr;
    return newItem(env, *gFeed[pos]);
}

CALENDAR(jobject, eventById)(JNIEnv* env, jobject, jlong id) {
    std::lock_guard<std::mutex> guard(gLock);
    const Event* e = knownEvent(id);
    return e == nullptr ? nullptr : newItem(env, *e);
}

// The next or previous known release of the same indicator.
static jobject neighbour(JNIEnv* env, jlong eventId, jlong parentId, bool next) {
    std::lock_guard<std::mutex> guard(gLock);
    const Event* event = knownEvent(eventId);
    if (event == nullptr) return nullptr;
    const Event* best = nullptr;
    for (const auto* events : {&gEvents, &gStored}) {
        for (const auto& entry : *events) {
            const Event& e = entry.second;
            if (e.parentId != parentId || (next ? keyOf(e) <= keyOf(*event) : keyOf(e) >= keyOf(*event))) continue;
            if (best == nullptr || (next ? keyOf(e) < keyOf(*best) : keyOf(e) > keyOf(*best))) best = &e;
        }
    }
    return best == nullptr ? nullptr : newItem(env, *best);
}

CALENDAR(jobject, nextEvent)(JNIEnv* env, jobject, jlong eventId, jlong parentId) {
    return neighbour(env, eventId, parentId, true);
}

CALENDAR(jobject, prevEvent)(JNIEnv* env, jobject, jlong eventId, jlong parentId) {
    return neighbour(env, eventId, parentId, false);
}

// The position in the window of the first event at or after time; the window grows to reach it.
CALENDAR(jint, nativeFindEvent)(JNIEnv*, jobject, jlong time) {
    std::lock_guard<std::mutex> guard(gLock);
    if (gSorted.empty()) return RET_FAIL;
    if (time < gLoadedFrom) return RET_NO_DATA_BACK;
    auto it = firstAtOrAfter({time, INT64_MIN});
    while (it != gSorted.end() && !passes(**it)) ++it;
    if (it == gSorted.end()) {
        // Newer data may hold it, unless nothing passes the masks or a year was searched already.
        bool anyPasses = std::any_of(gSorted.begin(), gSorted.end(), [](const Event* e) { return passes(*e); });
        return anyPasses && gLoadedTo - time < 366 * MS_IN_DAY ? RET_NO_DATA : RET_FAIL;
    }
    Key key = keyOf(**it);
    if (!gWindowSet) {
        gWindowSet = true;
        gWindowStart = key;
        gWindowEnd = keyOf(*gSorted.back());
    } else if (key < gWindowStart) {
        gBackAddIn = static_cast<int>(std::count_if(it, firstAtOrAfter(gWindowStart), [](const Event* e) { return passes(*e); }));
        gWindowStart = key;
    } else if (key > gWindowEnd) {
        gWindowEnd = keyOf(*gSorted.back());
    }
    rebuildFeed();
    return static_cast<jint>(std::find(gFeed.begin(), gFeed.end(), *it) - gFeed.begin());
}

CALENDAR(jobjectArray, nativeWidgetEvents)(JNIEnv* env, jobject, jlong now) {
    std::lock_guard<std::mutex> guard(gLock);
    std::vector<const Event*> coming;
    for (const auto* events : {&gEvents, &gStored})
        for (const auto& entry : *events)
            if (entry.second.time > now && passes(entry.second)) coming.push_back(&entry.second);
    std::sort(coming.begin(), coming.end(), [](const Event* a, const Event* b) { return keyOf(*a) < keyOf(*b); });
    jobjectArray array = env->NewObjectArray(static_cast<jsize>(coming.size()), java.item, nullptr);
    for (size_t i = 0; i < coming.size(); i++) {
        jobject item = newItem(env, *coming[i]);
        env->SetObjectArrayElement(array, static_cast<jsize>(i), item);
        env->DeleteLocalRef(item);
    }
    return array;
}

// ---- filters ----

CALENDAR(void, nativeImportanceMask)(JNIEnv* env, jobject, jint mask) {
    {
        std::lock_guard<std::mutex> guard(gLock);
        gImportanceMask = mask;
        rebuildFeed();
    }
    publish(env, PUMP_CALENDAR_FILTER);
}

CALENDAR(void, nativeCountriesMask)(JNIEnv* env, jobject, jintArray disabled) {
    {
        std::lock_guard<std::mutex> guard(gLock);
        gDisabledCountries.clear();
        jsize n = env->GetArrayLength(disabled);
        std::vector<jint> ids(n);
        env->GetIntArrayRegion(disabled, 0, n, ids.data());
        gDisabledCountries.insert(ids.begin(), ids.end());
        rebuildFeed();
    }
    publish(env, PUMP_CALENDAR_FILTER);
}

CALENDAR(jint, nativeSetLanguage)(JNIEnv* env, jobject, jstring lang) {
    std::lock_guard<std::mutex> guard(gLock);
    gLanguage = toString(env, lang);
    return RET_OK;
}

// ---- descriptions, countries, history ----

CALENDAR(jobject, descriptionById)(JNIEnv* env, jobject, jlong id) {
    std::lock_guard<std::mutex> guard(gLock);
    Description empty;
    auto it = gDescriptions.find(id);
    const Description& d = it == gDescriptions.end() ? empty : it->second;
    jstring title = toJava(env, d.title), titleFull = toJava(env, d.titleFull);
    jstring source = toJava(env, d.source), url = toJava(env, d.url);
    jobject description = env->NewObject(java.description, java.descriptionInit, (jlong) d.id, (jint) d.type,
        (jint) d.sector, (jbyte) d.frequency, title, titleFull, source, url, (jint) d.country);
    env->DeleteLocalRef(title);
    env->DeleteLocalRef(titleFull);
    env->DeleteLocalRef(source);
    env->DeleteLocalRef(url);
    return description;
}

CALENDAR(jstring, eventDescription)(JNIEnv* env, jobject, jlong id) {
    std::lock_guard<std::mutex> guard(gLock);
    auto it = gDescriptions.find(id);
    return toJava(env, it == gDescriptions.end() ? "" : it->second.html);
}

CALENDAR(jstring, nativeEventWebUrl)(JNIEnv* env, jobject, jlong id) {
    std::lock_guard<std::mutex> guard(gLock);
    const Event* event = knownEvent(id);
    if (event == nullptr) return toJava(env, "");
    auto it = gDescriptions.find(event->parentId);
    return toJava(env, it == gDescriptions.end() ? "" : it->second.webUrl);
}

CALENDAR(jint, nativeLoadCountries)(JNIEnv* env, jobject, jobject list) {
    std::vector<Line> reply;
    if (!request(env, "COUNTRIES", reply)) return RET_FAIL;
    for (const Line& f : reply) {
        // C id currencyCode currencySymbol alpha2 name
        if (f.size() < 6 || f[0] != "C") continue;
        jstring code = toJava(env, f[2]), symbol = toJava(env, f[3]), alpha = toJava(env, f[4]), name = toJava(env, f[5]);
        jobject country = env->NewObject(java.country, java.countryInit, (jint) std::stoi(f[1]), code, symbol, alpha, name);
        env->CallBooleanMethod(list, java.listAdd, country);
        env->DeleteLocalRef(country);
        env->DeleteLocalRef(code);
        env->DeleteLocalRef(symbol);
        env->DeleteLocalRef(alpha);
        env->DeleteLocalRef(name);
    }
    return 0;
}

CALENDAR(jobject, chartGet)(JNIEnv* env, jobject, jlong parentId) {
    std::lock_guard<std::mutex> guard(gLock);
    auto it = gCharts.find(parentId);
    if (it == gCharts.end()) return nullptr;
    jobject list = env->NewObject(java.arrayList, java.arrayListInit);
    for (const auto& p : it->second) {
        jobject point = env->NewObject(java.point, java.pointInit, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
        env->CallBooleanMethod(list, java.arrayListAdd, point);
        env->DeleteLocalRef(point);
    }
    return list;
}

CALENDAR(jboolean, nativeLoadChart)(JNIEnv* env, jobject, jlong, jlong parentId) {
    std::vector<Line> reply;
    if (!request(env, "HISTORY\t" + str(parentId), reply)) return JNI_FALSE;
    {
        std::lock_guard<std::mutex> guard(gLock);
        auto& points = gCharts[parentId];
        points.clear();
        // P time actual forecast previous impactRevision period actualRv0; the E line of the last
        // release comes along and is kept, for the neighbours of a release opened without it.
        for (const Line& f : reply) {
            Event e;
            if (parseEvent(f, e) && gEvents.count(e.id) == 0) gStored[e.id] = e;
            if (f.size() < 8 || f[0] != "P") continue;
            std::vector<int64_t> p;
            for (int i = 1; i < 8; i++) p.push_back(toLong(f[i]));
            points.push_back(p);
        }
        saveStore();
    }
    publish(env, PUMP_CALENDAR_CHART);
    return JNI_TRUE;
}

// ---- alerts ----

CALENDAR(jboolean, nativeSyncAlerts)(JNIEnv* env, jobject, jlong gmtNow) {
    std::vector<int64_t> ids = alertEventIds();
    if (ids.empty()) return JNI_TRUE;
    std::string text = "EVENT\t";
    for (size_t i = 0; i < ids.size(); i++) text += (i ? "," : "") + str(ids[i]);
    std::vector<Line> reply;
    if (!request(env, text, reply)) return JNI_FALSE;
    bool changed = false, timeChanged = false;
    for (const Line& f : reply) {
        Event e;
        if (parseEvent(f, e)) alertRefresh(e, gmtNow, changed, timeChanged);
    }
    if (changed) publish(env, PUMP_CALENDAR_ALERTS);
    if (timeChanged) publish(env, PUMP_CALENDAR_ALERTS_TIMINGS);
    return JNI_TRUE;
}
