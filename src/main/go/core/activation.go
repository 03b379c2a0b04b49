package core

import (
	"bytes"
	"encoding/json"
	"fmt"
	"os"
	"path/filepath"
	"strings"
)

// SetActivationKeyPath names the folder of the activation key file.
func (c *VPNCore) SetActivationKeyPath(path string) {
	c.mu.Lock()
	c.keyDir = path
	c.mu.Unlock()
}

func (c *VPNCore) keyFile() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	if c.keyDir == "" {
		return ""
	}
	return filepath.Join(c.keyDir, "activation.key")
}

// UpdateActivationKey stores the key in the settings and in the key file.
func (c *VPNCore) UpdateActivationKey(key string) {
	c.update(func(cfg *VPNConfig) { cfg.ActivationKey = key })
	if path := c.keyFile(); path != "" {
		if err := os.WriteFile(path, []byte(key), 0o600); err != nil {
			c.log("ERROR", "activation key not saved: %v", err)
		}
	}
}

// GetActivationKey returns the stored key, from the key file when the settings have none.
func (c *VPNCore) GetActivationKey() string {
	if key := c.GetConfig().ActivationKey; key != "" {
		return key
	}
	if path := c.keyFile(); path != "" {
		data, _ := os.ReadFile(path)
		return strings.TrimSpace(string(data))
	}
	return ""
}

// ValidateActivationKey asks the auth server whether key is valid and returns its JSON answer.
func (c *VPNCore) ValidateActivationKey(key string) string {
	answer := c.askAuthServer(key)
	valid, _ := answer["valid"].(bool)
	reason, _ := answer["error"].(string)
	c.mu.Lock()
	c.validation.key, c.validation.valid, c.validation.err = key, valid, reason
	c.mu.Unlock()
	if !valid {
		c.log("WARN", "activation key not valid: %s", reason)
	}
	return toJSON(answer)
}

func (c *VPNCore) askAuthServer(key string) map[string]interface{} {
	cfg := c.GetConfig()
	refuse := func(reason string) map[string]interface{} {
		return map[string]interface{}{"valid": false, "error": reason}
	}
	if !cfg.UseAuthServer {
		return refuse("auth server disabled")
	}
	if cfg.AuthServerAddr == "" {
		return refuse("no auth server address")
	}
	body, _ := json.Marshal(map[string]string{"key": key})
	resp, err := httpClient.Post("http://"+cfg.AuthServerAddr+"/validate", "application/json",
		bytes.NewReader(body))
	if err != nil {
		return refuse(err.Error())
	}
	defer resp.Body.Close()
	var answer map[string]interface{}
	if err := json.NewDecoder(resp.Body).Decode(&answer); err != nil {
		return refuse(fmt.Sprintf("bad answer (%s): %v", resp.Status, err))
	}
	if _, ok := answer["valid"].(bool); !ok {
		answer["valid"] = false
	}
	return answer
}

// GetActivationKeyStatus tells whether a key is stored and whether its last validation passed.
func (c *VPNCore) GetActivationKeyStatus() string {
	key := c.GetActivationKey()
	c.mu.Lock()
	defer c.mu.Unlock()
	return toJSON(map[string]interface{}{
		"key":       key != "",
		"activated": key != "" && c.validation.key == key && c.validation.valid,
		"error":     c.validation.err,
	})
}
