// JNI helpers, the server connection (frames over net.syronix.model.Socket), Journal and
// SocketChatEngine.
#include "engine.h"

#include <chrono>
#include <cstdio>
#include <ctime>

namespace engine {

JavaRefs java;

static jclass globalClass(JNIEnv* env, const char* name) {
    jclass local = env->FindClass(name);
    jclass global = static_cast<jclass>(env->NewGlobalRef(local));
    env->DeleteLocalRef(local);
    return global;
}

void cacheRefs(JNIEnv* env) {
    java.socket = globalClass(env, "net/syronix/model/Socket");
    java.publisher = globalClass(env, "net/syronix/model/Publisher");
    java.item = globalClass(env, "net/syronix/model/CalendarItem");
    java.description = globalClass(env, "net/syronix/model/CalendarDescription");
    java.country = globalClass(env, "net/syronix/model/CalendarCountry");
    java.point = globalClass(env, "net/syronix/model/CalendarPoint");
    java.alert = globalClass(env, "net/syronix/model/CalendarAlert");
    java.arrayList = globalClass(env, "java/util/ArrayList");
    java.journal = globalClass(env, "net/syronix/model/Journal");
    java.socketConnect = env->GetStaticMethodID(java.socket, "connect", "(Ljava/lang/String;)Lnet/syronix/model/Socket;");
    java.socketRecv = env->GetMethodID(java.socket, "recv", "([BI)I");
    java.socketSend = env->GetMethodID(java.socket, "send", "([BI)I");
    java.socketClose = env->GetMethodID(java.socket, "close", "()V");
    java.publish3 = env->GetStaticMethodID(java.publisher, "publish", "(III)V");
    java.itemInit = env->GetMethodID(java.item, "<init>", "(JJLjava/lang/String;JZBBBIJJJJBBB)V");
    java.descriptionInit = env->GetMethodID(java.description, "<init>",
        "(JIIBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    java.countryInit = env->GetMethodID(java.country, "<init>",
        "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    java.pointInit = env->GetMethodID(java.point, "<init>", "(JJJJJJJ)V");
    java.alertInit = env->GetMethodID(java.alert, "<init>",
        "(JJIJIIZLjava/lang/String;Ljava/lang/String;BJJJBBB)V");
    java.arrayListInit = env->GetMethodID(java.arrayList, "<init>", "()V");
    java.arrayListAdd = env->GetMethodID(java.arrayList, "add", "(Ljava/lang/Object;)Z");
    jclass list = env->FindClass("java/util/List");
    java.listAdd = env->GetMethodID(list, "add", "(Ljava/lang/Object;)Z");
    env->DeleteLocalRef(list);
}

void publish(JNIEnv* env, int id, int arg1, int arg2) {
    env->CallStaticVoidMethod(java.publisher, java.publish3, id, arg1, arg2);
}

std::string toString(JNIEnv* env, jstring s) {
    if (s == nullptr) return "";
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

jstring toJava(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

Line split(const std::string& text, char separator) {
    Line parts;
    size_t start = 0;
    for (;;) {
        size_t end = text.find(separator, start);
        parts.push_back(text.substr(start, end == std::string::npos ? std::string::npos : end - start));
        if (end == std::string::npos) return parts;
        start = end + 1;
    }
}

int64_t toLong(const std::string& s) {
    if (s.empty() || s == "-") return VAL_NULL;
    return std::stoll(s);
}

// E  id parentId time noTime unit importance multiply country actual previous previousRv forecast
//    impact timeMode digits title
bool parseEvent(const Line& f, Event& e) {
    if (f.size() < 17 || f[0] != "E") return false;
    e.id = toLong(f[1]);
    e.parentId = toLong(f[2]);
    e.time = toLong(f[3]);
    e.noTime = f[4] == "1";
    e.unit = static_cast<int8_t>(std::stoi(f[5]));
    e.importance = static_cast<int8_t>(std::stoi(f[6]));
    e.multiply = static_cast<int8_t>(std::stoi(f[7]));
    e.country = std::stoi(f[8]);
    e.actual = toLong(f[9]);
    e.previous = toLong(f[10]);
    e.previousRv = toLong(f[11]);
    e.forecast = toLong(f[12]);
    e.impact = static_cast<int8_t>(std::stoi(f[13]));
    e.timeMode = static_cast<int8_t>(std::stoi(f[14]));
    e.digits = static_cast<int8_t>(std::stoi(f[15]));
    e.title = f[16];
    return true;
}

jobject newItem(JNIEnv* env, const Event& e) {
    jstring title = toJava(env, e.title);
    jobject item = env->NewObject(java.item, java.itemInit, (jlong) e.id, (jlong) e.parentId, title,
        (jlong) e.time, (jboolean) e.noTime, (jbyte) e.unit, (jbyte) e.importance, (jbyte) e.multiply,
        (jint) e.country, (jlong) e.actual, (jlong) e.previous, (jlong) e.previousRv, (jlong) e.forecast,
        (jbyte) e.impact, (jbyte) e.timeMode, (jbyte) e.digits);
    env->DeleteLocalRef(title);
    return item;
}

// Frames: a 4-byte big-endian length, then that many bytes of UTF-8 text. Lines end with '\n',
// fields are separated by '\t'.
static bool sendFrame(JNIEnv* env, jobject socket, const std::string& text) {
    std::string frame(4, '\0');
    uint32_t n = static_cast<uint32_t>(text.size());
    for (int i = 0; i < 4; i++) frame[i] = static_cast<char>((n >> (24 - 8 * i)) & 0xFF);
    frame += text;
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(frame.size()));
    env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(frame.size()), reinterpret_cast<const jbyte*>(frame.data()));
    jint sent = env->CallIntMethod(socket, java.socketSend, bytes, (jint) frame.size());
    env->DeleteLocalRef(bytes);
    return sent == static_cast<jint>(frame.size());
}

static bool recvBytes(JNIEnv* env, jobject socket, std::string& out, size_t n) {
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(n));
    jint got = n == 0 ? 0 : env->CallIntMethod(socket, java.socketRecv, bytes, (jint) n);
    bool ok = got == static_cast<jint>(n);
    if (ok) {
        out.resize(n);
        env->GetByteArrayRegion(bytes, 0, static_cast<jsize>(n), reinterpret_cast<jbyte*>(&out[0]));
    }
    env->DeleteLocalRef(bytes);
    return ok;
}

bool exchange(JNIEnv* env, jobject socket, const std::string& text, std::vector<Line>& reply) {
    reply.clear();
    std::string header, body;
    if (!sendFrame(env, socket, text) || !recvBytes(env, socket, header, 4)) return false;
    uint32_t n = 0;
    for (int i = 0; i < 4; i++) n = (n << 8) | static_cast<uint8_t>(header[i]);
    if (n > (64u << 20) || !recvBytes(env, socket, body, n)) return false;
    Line lines = split(body, '\n');
    if (lines.empty() || lines[0] != "OK") return false;
    for (size_t i = 1; i < lines.size(); i++)
        if (!lines[i].empty()) reply.push_back(split(lines[i], '\t'));
    return true;
}

jobject openSocket(JNIEnv* env, const std::string& address) {
    jstring jaddress = toJava(env, address);
    jobject socket = env->CallStaticObjectMethod(java.socket, java.socketConnect, jaddress);
    env->DeleteLocalRef(jaddress);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return nullptr;
    }
    return socket;
}

}  // namespace engine

using namespace engine;

// ---- Journal: the app's log file, <files>/journal/journal.log ----

static std::mutex gJournalLock;
static FILE* gJournal = nullptr;
static std::string gJournalPath;

static void journalWrite(JNIEnv* env, const std::string& tag, const std::string& message) {
    std::lock_guard<std::mutex> guard(gJournalLock);
    jfieldID pathField = env->GetStaticFieldID(java.journal, "_sLogPath", "Ljava/lang/String;");
    std::string path = toString(env, (jstring) env->GetStaticObjectField(java.journal, pathField)) + "/journal.log";
    if (gJournal == nullptr || path != gJournalPath) {
        if (gJournal != nullptr) std::fclose(gJournal);
        gJournalPath = path;
        gJournal = std::fopen(path.c_str(), "a");
        if (gJournal == nullptr) return;
    }
    auto now = std::chrono::system_clock::now();
    std::time_t seconds = std::chrono::system_clock::to_time_t(now);
    std::tm utc{};
    gmtime_r(&seconds, &utc);
    char stamp[32];
    std::strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &utc);
    std::fprintf(gJournal, "%s\t%s\t%s\n", stamp, tag.c_str(), message.c_str());
}

extern "C" JNIEXPORT void JNICALL
Java_net_syronix_model_Journal_internalAdd(JNIEnv* env, jobject, jstring tag, jstring message) {
    journalWrite(env, toString(env, tag), toString(env, message));
}

extern "C" JNIEXPORT void JNICALL
Java_net_syronix_model_Journal_internalDebug(JNIEnv* env, jobject, jstring message) {
    journalWrite(env, "Debug", toString(env, message));
}

extern "C" JNIEXPORT void JNICALL
Java_net_syronix_model_Journal_internalFlush(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gJournalLock);
    if (gJournal != nullptr) std::fflush(gJournal);
}

extern "C" JNIEXPORT void JNICALL
Java_net_syronix_model_Journal_internalShutdown(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(gJournalLock);
    if (gJournal != nullptr) std::fclose(gJournal);
    gJournal = nullptr;
}

// ---- SocketChatEngine ----

namespace engine {
std::string gClientInfo = "0\t0\t0\t0\t0\t0\t0";
}

extern "C" JNIEXPORT jlong JNICALL
Java_net_syronix_mql5_SocketChatEngine_pingToServer(JNIEnv* env, jclass, jstring address) {
    auto start = std::chrono::steady_clock::now();
    jobject socket = openSocket(env, toString(env, address));
    if (socket == nullptr) return INT_MAX;
    std::vector<Line> reply;
    bool ok = exchange(env, socket, "PING", reply);
    env->CallVoidMethod(socket, java.socketClose);
    env->DeleteLocalRef(socket);
    if (!ok) return INT_MAX;
    return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now() - start).count();
}

extern "C" JNIEXPORT jboolean JNICALL
Java_net_syronix_mql5_SocketChatEngine_nativeSetClientInfo(JNIEnv*, jclass, jlong updateAction,
        jint oldVersionCode, jint newVersionCode, jint dayNight, jlong uid, jint language, jint needConnect) {
    gClientInfo = std::to_string(updateAction) + "\t" + std::to_string(oldVersionCode) + "\t" +
        std::to_string(newVersionCode) + "\t" + std::to_string(dayNight) + "\t" + std::to_string(uid) + "\t" +
        std::to_string(language) + "\t" + std::to_string(needConnect);
    return JNI_TRUE;
}
