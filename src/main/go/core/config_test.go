package core

import "testing"

func TestLoadConfigKeepsWhatTheJSONLacks(t *testing.T) {
	c := NewVPNCore()
	c.LoadConfig(`{"Server":"s:1","SoundVolume":0.2}`)
	want := defaultConfig()
	want.Server, want.SoundVolume = "s:1", 0.2
	if got := *c.GetConfig(); got != want {
		t.Fatalf("got %+v, want %+v", got, want)
	}
}

func TestLoadConfigIgnoresJSONThatDoesNotParse(t *testing.T) {
	c := NewVPNCore()
	c.UpdateServer("s:1")
	c.LoadConfig(`{"Server":"s:2",`)
	c.LoadConfig(`{"SoundVolume":"loud"}`)
	want := defaultConfig()
	want.Server = "s:1"
	if got := *c.GetConfig(); got != want {
		t.Fatalf("got %+v, want %+v", got, want)
	}
}
