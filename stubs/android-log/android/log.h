/* Stand-in for Android's <android/log.h> (liblog): the gobind glue logs through it, and on this
 * host the lines go to standard error. Only what the glue calls is declared. */
#ifndef GOVPN_STUB_ANDROID_LOG_H
#define GOVPN_STUB_ANDROID_LOG_H

typedef enum android_LogPriority {
    ANDROID_LOG_UNKNOWN = 0,
    ANDROID_LOG_DEFAULT,
    ANDROID_LOG_VERBOSE,
    ANDROID_LOG_DEBUG,
    ANDROID_LOG_INFO,
    ANDROID_LOG_WARN,
    ANDROID_LOG_ERROR,
    ANDROID_LOG_FATAL,
    ANDROID_LOG_SILENT,
} android_LogPriority;

int __android_log_print(int prio, const char *tag, const char *fmt, ...);

#endif
