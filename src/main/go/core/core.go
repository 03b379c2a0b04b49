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
	mu         sync.Mutex
	listener   EventListener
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

// SetEventListener names who receives the core's events.
func (c *VPNCore) SetEventListener(l EventListener) {
	c.mu.Lock()
	c.listener = l
	c.mu.Unlock()
}

func (c *VPNCore) emit(typ, payload string) {
	c.mu.Lock()
	l := c.listener
	c.mu.Unlock()
	if l != nil {
		l.OnEvent(typ, payload)
	}
}

func (c *VPNCore) log(level, format string, args ...interface{}) {
	c.emit("log", logLine(level, format, args...))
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
