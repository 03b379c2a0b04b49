/* Stand-in for Android's liblog on this host: writes each line to standard error. */
#include <stdarg.h>
#include <stdio.h>
#include "android/log.h"

int __android_log_print(int prio, const char *tag, const char *fmt, ...) {
    va_list args;
    int n = fprintf(stderr, "%d/%s: ", prio, tag);
    va_start(args, fmt);
    n += vfprintf(stderr, fmt, args);
    va_end(args);
    fputc('\n', stderr);
    return n + 1;
}
