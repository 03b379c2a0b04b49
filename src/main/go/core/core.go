// Package core is GoVPN's native core: settings, logs, servers, the tunnel, activation and the
// updater. gobind binds it to the Java classes in src/main/java/core.
package core

import (
	"encoding/json"
	"sync"
)

const appVersion = "1.0.0"

// EventListener receives the core's events: log, gui_status, server_ping_update,
// download_progress and download_exists.
type EventListener interface {
	OnEvent(typ, payload string)
}

// VPNCore holds the settings, the tunnel and the activation state that the plugin works on.
type VPNCore struct {
	events
	mu         sync.Mutex
	config     VPNConfig
	keyDir     string
	validation struct {
		key   string
		valid bool
		err   string
	}
	tunnel tunnelState
}

// NewVPNCore returns a core with the default settings.
func NewVPNCore() *VPNCore {
	return &VPNCore{config: defaultConfig()}
}

// events delivers a core object's events to its EventListener.
type events struct {
	lock     sync.Mutex
	listener EventListener
}

// SetEventListener names who receives the events.
func (e *events) SetEventListener(l EventListener) {
	e.lock.Lock()
	e.listener = l
	e.lock.Unlock()
}

func (e *events) emit(typ, payload string) {
	e.lock.Lock()
	l := e.listener
	e.lock.Unlock()
	if l != nil {
		l.OnEvent(typ, payload)
	}
}

// log logs a line and sends it as a log event.
func (e *events) log(level, format string, args ...interface{}) {
	e.emit("log", logLine(level, format, args...))
}

// GetAppVersion returns the app's version.
func (c *VPNCore) GetAppVersion() string {
	return appVersion
}

// GracefulQuit takes a running tunnel down and logs that the core stops.
func (c *VPNCore) GracefulQuit() {
	if c.GetStatus().Connected {
		c.Disconnect()
	}
	c.log("INFO", "core stopping")
}

func toJSON(v interface{}) string {
	data, _ := json.Marshal(v)
	return string(data)
}
