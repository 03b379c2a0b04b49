package core

import (
	"encoding/json"
	"errors"
	"fmt"
	"io"
	"net/http"
	"os"
	"path/filepath"
	"strconv"
	"strings"
	"sync"
	"time"
)

// UpdateInfo describes the update that CheckForUpdate found.
type UpdateInfo struct {
	Version           string
	Timestamp         string
	DownloadURL       string
	FileName          string
	FileSize          int64
	IsUpdateAvailable bool
}

// DownloadProgress is the state of the update's download.
type DownloadProgress struct {
	Percentage      float64
	Status          string
	BytesDownloaded int64
	TotalBytes      int64
	FilePath        string
	Error           string
}

const mockFileSize = 1 << 20

// UpdaterService checks for an update and downloads it into the app's files directory.
type UpdaterService struct {
	events
	mu         sync.Mutex
	appVersion string
	mock       bool
	info       *UpdateInfo
	progress   DownloadProgress
}

// NewUpdaterService returns an updater that compares against version 0.
func NewUpdaterService() *UpdaterService {
	return &UpdaterService{appVersion: "0"}
}

func (u *UpdaterService) SetAppVersion(version string) {
	u.mu.Lock()
	u.appVersion = version
	u.mu.Unlock()
}

func (u *UpdaterService) SetUseMock(useMock bool) {
	u.mu.Lock()
	u.mock = useMock
	u.mu.Unlock()
}

func (u *UpdaterService) IsMockMode() bool {
	u.mu.Lock()
	defer u.mu.Unlock()
	return u.mock
}

// versionParts reads a dotted version such as "v1.2.3"; a part that is not a number counts as 0.
func versionParts(version string) []int {
	var parts []int
	for _, part := range strings.Split(strings.TrimPrefix(strings.TrimSpace(version), "v"), ".") {
		n, _ := strconv.Atoi(part)
		parts = append(parts, n)
	}
	return parts
}

// isNewer tells whether dotted version a is newer than b.
func isNewer(a, b string) bool {
	pa, pb := versionParts(a), versionParts(b)
	for i := 0; i < len(pa) || i < len(pb); i++ {
		var x, y int
		if i < len(pa) {
			x = pa[i]
		}
		if i < len(pb) {
			y = pb[i]
		}
		if x != y {
			return x > y
		}
	}
	return false
}

func nextPatch(version string) string {
	parts := versionParts(version)
	for len(parts) < 3 {
		parts = append(parts, 0)
	}
	parts[len(parts)-1]++
	text := make([]string, len(parts))
	for i, n := range parts {
		text[i] = strconv.Itoa(n)
	}
	return strings.Join(text, ".")
}

// CheckForUpdate reads the update manifest at GOVPN_UPDATE_URL (in mock mode it offers the next
// patch version without a request).
func (u *UpdaterService) CheckForUpdate() (*UpdateInfo, error) {
	u.mu.Lock()
	current, mock := u.appVersion, u.mock
	u.mu.Unlock()
	var info *UpdateInfo
	if mock {
		info = mockUpdate(current)
	} else {
		var err error
		if info, err = fetchManifest(); err != nil {
			u.log("ERROR", "update check failed: %v", err)
			return nil, err
		}
	}
	info.IsUpdateAvailable = isNewer(info.Version, current)
	u.log("INFO", "update check: %s (update available: %v)", info.Version, info.IsUpdateAvailable)
	u.mu.Lock()
	u.info = info
	u.mu.Unlock()
	copied := *info
	return &copied, nil
}

func mockUpdate(current string) *UpdateInfo {
	version := nextPatch(current)
	return &UpdateInfo{Version: version, Timestamp: time.Now().UTC().Format(time.RFC3339),
		FileName: "govpn-" + version + ".apk", FileSize: mockFileSize, IsUpdateAvailable: true}
}

func fetchManifest() (*UpdateInfo, error) {
	address := os.Getenv("GOVPN_UPDATE_URL")
	if address == "" {
		return nil, errors.New("GOVPN_UPDATE_URL is not set")
	}
	resp, err := httpClient.Get(address)
	if err != nil {
		return nil, err
	}
	defer resp.Body.Close()
	if resp.StatusCode != http.StatusOK {
		return nil, errors.New(resp.Status)
	}
	var manifest struct {
		Version, Timestamp, URL, FileName string
		FileSize                          int64
	}
	if err := json.NewDecoder(resp.Body).Decode(&manifest); err != nil {
		return nil, err
	}
	return &UpdateInfo{Version: manifest.Version, Timestamp: manifest.Timestamp, DownloadURL: manifest.URL,
		FileName: manifest.FileName, FileSize: manifest.FileSize}, nil
}

func (u *UpdaterService) checked() (UpdateInfo, string, error) {
	u.mu.Lock()
	defer u.mu.Unlock()
	if u.info == nil {
		return UpdateInfo{}, "", errors.New("no update checked")
	}
	return *u.info, filepath.Join(filesDir(), filepath.Base(u.info.FileName)), nil
}

func (u *UpdaterService) setProgress(change func(p *DownloadProgress)) {
	u.mu.Lock()
	change(&u.progress)
	if u.progress.TotalBytes > 0 {
		u.progress.Percentage = float64(u.progress.BytesDownloaded) * 100 / float64(u.progress.TotalBytes)
	}
	payload := toJSON(u.progress)
	u.mu.Unlock()
	u.emit("download_progress", payload)
}

// StartDownload downloads the checked update into the files directory in the background. A
// failure, such as no update checked yet, is reported as the progress with status "error".
func (u *UpdaterService) StartDownload() error {
	if u.IsMockMode() {
		return u.StartMockDownload()
	}
	info, path, err := u.checked()
	if err != nil {
		u.finish(path, err)
		return nil
	}
	u.setProgress(func(p *DownloadProgress) {
		*p = DownloadProgress{Status: "downloading", TotalBytes: info.FileSize, FilePath: path}
	})
	go func() { u.finish(path, u.download(info.DownloadURL, path)) }()
	return nil
}

func (u *UpdaterService) download(address, path string) error {
	resp, err := httpClient.Get(address)
	if err != nil {
		return err
	}
	defer resp.Body.Close()
	if resp.StatusCode != http.StatusOK {
		return errors.New(resp.Status)
	}
	if resp.ContentLength > 0 {
		u.setProgress(func(p *DownloadProgress) { p.TotalBytes = resp.ContentLength })
	}
	file, err := os.Create(path)
	if err != nil {
		return err
	}
	defer file.Close()
	buf := make([]byte, 64*1024)
	for {
		n, readErr := resp.Body.Read(buf)
		if n > 0 {
			if _, err := file.Write(buf[:n]); err != nil {
				return err
			}
			u.setProgress(func(p *DownloadProgress) { p.BytesDownloaded += int64(n) })
		}
		if readErr == io.EOF {
			return nil
		}
		if readErr != nil {
			return readErr
		}
	}
}

func (u *UpdaterService) finish(path string, err error) {
	if err != nil {
		u.log("ERROR", "download failed: %v", err)
		u.setProgress(func(p *DownloadProgress) { p.Status, p.Error = "error", err.Error() })
		return
	}
	u.log("INFO", "downloaded %s", path)
	u.setProgress(func(p *DownloadProgress) {
		p.Status, p.TotalBytes = "completed", p.BytesDownloaded
	})
}

// StartMockDownload runs the download's progress without network, writing a placeholder file of
// the checked update's size (a mock update when none was checked).
func (u *UpdaterService) StartMockDownload() error {
	u.mu.Lock()
	if u.info == nil {
		u.info = mockUpdate(u.appVersion)
	}
	u.mu.Unlock()
	info, path, _ := u.checked()
	u.setProgress(func(p *DownloadProgress) {
		*p = DownloadProgress{Status: "downloading", TotalBytes: info.FileSize, FilePath: path}
	})
	go func() {
		chunk := make([]byte, info.FileSize/10+1)
		file, err := os.Create(path)
		for written := int64(0); err == nil && written < info.FileSize; written += int64(len(chunk)) {
			if rest := info.FileSize - written; rest < int64(len(chunk)) {
				chunk = chunk[:rest]
			}
			time.Sleep(50 * time.Millisecond)
			if _, err = file.Write(chunk); err == nil {
				u.setProgress(func(p *DownloadProgress) { p.BytesDownloaded += int64(len(chunk)) })
			}
		}
		if file != nil {
			file.Close()
		}
		u.finish(path, err)
	}()
	return nil
}

func (u *UpdaterService) GetDownloadProgress() *DownloadProgress {
	u.mu.Lock()
	defer u.mu.Unlock()
	progress := u.progress
	return &progress
}

// DownloadExists tells whether the checked update's file is in place with its full size.
func (u *UpdaterService) DownloadExists() bool {
	info, path, err := u.checked()
	if err != nil {
		return false
	}
	stat, err := os.Stat(path)
	return err == nil && (info.FileSize <= 0 || stat.Size() == info.FileSize)
}

// CheckDownloadExists sends DownloadExists as a download_exists event.
func (u *UpdaterService) CheckDownloadExists() {
	u.emit("download_exists", fmt.Sprint(u.DownloadExists()))
}
