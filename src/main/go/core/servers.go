package core

import (
	"encoding/json"
	"errors"
	"fmt"
	"net"
	"net/http"
	"net/url"
	"os"
	"path/filepath"
	"strings"
	"sync"
	"time"
)

// FeaturedServerInfo is one server of the subscription's featured list.
type FeaturedServerInfo struct {
	ID        int64
	Name      string
	Address   string
	Countries []string
	Allowed   bool
}

// ServerPingResult is the outcome of pinging one server with TCP connects.
type ServerPingResult struct {
	Address string
	Host    string
	AvgMs   int64
	MinMs   int64
	MaxMs   int64
	Success bool
	Na      bool
}

const (
	pingTries   = 3
	pingTimeout = 3 * time.Second
)

var httpClient = &http.Client{Timeout: 10 * time.Second}

func myServersPath() string {
	return filepath.Join(filesDir(), "my_servers.json")
}

// GetMyServersJSON returns the my-servers file's JSON array, or [] when there is none.
func (c *VPNCore) GetMyServersJSON() string {
	data, err := os.ReadFile(myServersPath())
	if err != nil {
		return "[]"
	}
	return string(data)
}

// SaveMyServersJSON writes data to the my-servers file; it must be a JSON array of objects that
// each have a string name and address.
func (c *VPNCore) SaveMyServersJSON(data string) error {
	if err := checkMyServers(data); err != nil {
		c.log("ERROR", "my servers not saved: %v", err)
		return err
	}
	return os.WriteFile(myServersPath(), []byte(data), 0o644)
}

func checkMyServers(data string) error {
	var servers []map[string]interface{}
	if err := json.Unmarshal([]byte(data), &servers); err != nil {
		return fmt.Errorf("not a list of servers: %v", err)
	}
	for i, server := range servers {
		for _, key := range []string{"name", "address"} {
			if _, ok := server[key].(string); !ok {
				return fmt.Errorf("server %d has no %s", i, key)
			}
		}
	}
	return nil
}

func (c *VPNCore) featuredServers() []FeaturedServerInfo {
	base := c.GetConfig().SubscriptionBaseURL
	servers := []FeaturedServerInfo{}
	if base == "" {
		return servers
	}
	resp, err := httpClient.Get(strings.TrimSuffix(base, "/") + "/featured?key=" +
		url.QueryEscape(c.GetActivationKey()))
	if err == nil {
		defer resp.Body.Close()
		if resp.StatusCode != http.StatusOK {
			err = errors.New(resp.Status)
		} else {
			err = json.NewDecoder(resp.Body).Decode(&servers)
		}
	}
	if err != nil {
		c.log("ERROR", "featured servers: %v", err)
		return []FeaturedServerInfo{}
	}
	return servers
}

// GetFeaturedServersJSON returns the subscription's featured servers as a JSON array.
func (c *VPNCore) GetFeaturedServersJSON() string {
	return toJSON(c.featuredServers())
}

// GetServerPing measures TCP connects to address (host:port).
func (c *VPNCore) GetServerPing(server string) *ServerPingResult {
	return ping(server)
}

func ping(address string) *ServerPingResult {
	result := &ServerPingResult{Address: address}
	host, _, err := net.SplitHostPort(address)
	if err != nil {
		result.Na = true
		return result
	}
	result.Host = host
	if _, err := net.LookupHost(host); err != nil {
		result.Na = true
		return result
	}
	var total int64
	connected := int64(0)
	for i := 0; i < pingTries; i++ {
		start := time.Now()
		conn, err := net.DialTimeout("tcp", address, pingTimeout)
		if err != nil {
			continue
		}
		conn.Close()
		ms := time.Since(start).Milliseconds()
		if connected == 0 || ms < result.MinMs {
			result.MinMs = ms
		}
		if ms > result.MaxMs {
			result.MaxMs = ms
		}
		total += ms
		connected++
	}
	if connected > 0 {
		result.Success = true
		result.AvgMs = total / connected
	}
	return result
}

// GetAllServerPingsJSON pings every server of the my-servers file and of the featured list,
// sends a server_ping_update event for each and returns the results as a JSON array.
func (c *VPNCore) GetAllServerPingsJSON() string {
	var addresses []string
	var mine []struct{ Address string }
	json.Unmarshal([]byte(c.GetMyServersJSON()), &mine)
	for _, server := range mine {
		addresses = append(addresses, server.Address)
	}
	for _, server := range c.featuredServers() {
		addresses = append(addresses, server.Address)
	}
	results := make([]*ServerPingResult, len(addresses))
	var wg sync.WaitGroup
	for i, address := range addresses {
		wg.Add(1)
		go func() {
			defer wg.Done()
			results[i] = ping(address)
			c.emit("server_ping_update", toJSON(results[i]))
		}()
	}
	wg.Wait()
	return toJSON(results)
}
