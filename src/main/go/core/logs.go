package core

import (
	"fmt"
	"os"
	"path/filepath"
	"strings"
	"sync"
	"time"
)

// files holds the app's files directory and the log lines written before it is known.
var files struct {
	sync.Mutex
	dir     string
	pending []string
}

func filesDir() string {
	files.Lock()
	defer files.Unlock()
	return files.dir
}

func logPath(dir string) string {
	if dir == "" {
		return ""
	}
	return filepath.Join(dir, "govpn.log")
}

// logLine formats a line, appends it to the log file (or keeps it until the file is known) and
// returns it.
func logLine(level, format string, args ...interface{}) string {
	line := fmt.Sprintf("%s [%s] %s", time.Now().Format("2006-01-02 15:04:05"), level,
		fmt.Sprintf(format, args...))
	files.Lock()
	defer files.Unlock()
	if files.dir == "" {
		files.pending = append(files.pending, line)
	} else {
		appendLines(files.dir, line)
	}
	return line
}

func appendLines(dir string, lines ...string) {
	f, err := os.OpenFile(logPath(dir), os.O_CREATE|os.O_APPEND|os.O_WRONLY, 0o644)
	if err != nil {
		return
	}
	defer f.Close()
	f.WriteString(strings.Join(lines, "\n") + "\n")
}

// SetMyServersPath names the app's files directory, where the my-servers file, the log file and
// downloaded updates live.
func (c *VPNCore) SetMyServersPath(path string) {
	files.Lock()
	files.dir = path
	if len(files.pending) > 0 {
		appendLines(path, files.pending...)
		files.pending = nil
	}
	files.Unlock()
}

// LogJS logs a line from the web page.
func (c *VPNCore) LogJS(level, message string) {
	c.log(strings.ToUpper(level), "[JS] %s", message)
}

// GetLogsString returns the logged lines joined by "\n".
func (c *VPNCore) GetLogsString() string {
	files.Lock()
	defer files.Unlock()
	if files.dir == "" {
		return strings.Join(files.pending, "\n")
	}
	data, _ := os.ReadFile(logPath(files.dir))
	return strings.TrimSuffix(string(data), "\n")
}

// ClearLogs empties the log and its file.
func (c *VPNCore) ClearLogs() {
	files.Lock()
	defer files.Unlock()
	files.pending = nil
	if files.dir != "" {
		os.WriteFile(logPath(files.dir), nil, 0o644)
	}
}

// GetLogFilePath returns the log file's path.
func (c *VPNCore) GetLogFilePath() string {
	return logPath(filesDir())
}
