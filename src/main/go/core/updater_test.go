package core

import "testing"

func TestIsNewer(t *testing.T) {
	for _, c := range []struct {
		a, b  string
		newer bool
	}{
		{"1.0.1", "1.0.0", true},
		{"1.0.0", "1.0.0", false},
		{"1.0.0", "1.0.1", false},
		{"1.10.0", "1.9.9", true},
		{"2", "1.9.9", true},
		{"1.0", "1.0.0", false},
		{"1.0.0.1", "1.0", true},
		{"v1.2.0", "1.1.9", true},
	} {
		if got := isNewer(c.a, c.b); got != c.newer {
			t.Errorf("isNewer(%q, %q) = %v", c.a, c.b, got)
		}
	}
}
