package core

import "encoding/json"

// VPNConfig is the core's settings; the plugin keeps SaveConfig's JSON and hands it back to
// LoadConfig at the next start.
type VPNConfig struct {
	Server              string
	Marker              string
	All                 bool
	Exclude             string
	Include             string
	ConfigFile          string
	TracePackets        bool
	Theme               string
	ActivationKey       string
	AuthServerAddr      string
	UseAuthServer       bool
	SoundsEnabled       bool
	SoundVolume         float64
	Language            string
	FirstRun            bool
	VPNActivationKey    string
	TunnelActivationKey string
	VPNServer           string
	TunnelServer        string
	VPNEnabled          bool
	TunnelEnabled       bool
	SubscriptionBaseURL string
}

// I18nStatus tells the languages the app offers.
type I18nStatus struct {
	AvailableLanguages []string
	DefaultLanguage    string
	SchemaVersion      string
}

func defaultConfig() VPNConfig {
	return VPNConfig{All: true, Theme: "dark", Language: "en", SoundsEnabled: true, SoundVolume: 0.5,
		FirstRun: true, UseAuthServer: true}
}

func (c *VPNCore) update(change func(cfg *VPNConfig)) {
	c.mu.Lock()
	change(&c.config)
	c.mu.Unlock()
}

// GetConfig returns a copy of the settings.
func (c *VPNCore) GetConfig() *VPNConfig {
	c.mu.Lock()
	defer c.mu.Unlock()
	cfg := c.config
	return &cfg
}

// SaveConfig returns the settings as JSON.
func (c *VPNCore) SaveConfig() string {
	return toJSON(c.GetConfig())
}

// LoadConfig reads SaveConfig's JSON over the settings; fields it lacks keep their values, and
// JSON that does not parse changes nothing.
func (c *VPNCore) LoadConfig(configStr string) {
	cfg := *c.GetConfig()
	if err := json.Unmarshal([]byte(configStr), &cfg); err != nil {
		c.log("ERROR", "config not loaded: %v", err)
		return
	}
	c.update(func(current *VPNConfig) { *current = cfg })
	c.log("INFO", "config loaded")
}

// UpdateConfig sets the connection settings.
func (c *VPNCore) UpdateConfig(server, marker string, all bool, exclude, include, configFile string) {
	c.update(func(cfg *VPNConfig) {
		cfg.Server, cfg.Marker, cfg.All = server, marker, all
		cfg.Exclude, cfg.Include, cfg.ConfigFile = exclude, include, configFile
	})
}

func (c *VPNCore) UpdateServer(server string) { c.update(func(cfg *VPNConfig) { cfg.Server = server }) }
func (c *VPNCore) UpdateMarker(marker string) { c.update(func(cfg *VPNConfig) { cfg.Marker = marker }) }
func (c *VPNCore) UpdateTheme(theme string)   { c.update(func(cfg *VPNConfig) { cfg.Theme = theme }) }
func (c *VPNCore) UpdateLanguage(lang string) { c.update(func(cfg *VPNConfig) { cfg.Language = lang }) }
func (c *VPNCore) UpdateAuthServerAddr(addr string) {
	c.update(func(cfg *VPNConfig) { cfg.AuthServerAddr = addr })
}
func (c *VPNCore) SetSoundsEnabled(enabled bool) {
	c.update(func(cfg *VPNConfig) { cfg.SoundsEnabled = enabled })
}
func (c *VPNCore) SetSoundVolume(vol float64) {
	c.update(func(cfg *VPNConfig) { cfg.SoundVolume = vol })
}
func (c *VPNCore) SetTracePackets(enabled bool) {
	c.update(func(cfg *VPNConfig) { cfg.TracePackets = enabled })
}
func (c *VPNCore) FirstRunFalse() { c.update(func(cfg *VPNConfig) { cfg.FirstRun = false }) }

func (c *VPNCore) GetAuthServerAddr() string { return c.GetConfig().AuthServerAddr }
func (c *VPNCore) GetSoundsEnabled() bool    { return c.GetConfig().SoundsEnabled }
func (c *VPNCore) GetSoundVolume() float64   { return c.GetConfig().SoundVolume }
func (c *VPNCore) GetTracePackets() bool     { return c.GetConfig().TracePackets }
func (c *VPNCore) IsFirstRun() bool          { return c.GetConfig().FirstRun }

// GetI18nStatusJSON returns the I18nStatus of the languages the app knows, as JSON.
func (c *VPNCore) GetI18nStatusJSON() string {
	return toJSON(I18nStatus{
		AvailableLanguages: []string{"en", "ru", "be", "et", "ka", "kk", "lt", "pl", "uk"},
		DefaultLanguage:    "en",
		SchemaVersion:      "1",
	})
}
